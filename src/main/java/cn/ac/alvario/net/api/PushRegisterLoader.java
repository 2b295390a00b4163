/*
 * Registers the device for push delivery by posting the given parameters with the user's token.
 * The Completable passes through handleGlobalError and is subscribed and disposed on the RxJava IO
 * scheduler. It carries only success or failure.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.PushRegistParams;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class PushRegisterLoader extends BaseLoader<PushRegisterLoader.PushRegistApi> {
    /**
     * Registration happens on subscription, so subscribing twice sends two POSTs.
     */
    public Completable registPush(String token, PushRegistParams pushRegistParams) {
        return getApi()
                .registPush(createBearerAuth(token), pushRegistParams)
                .compose(handleGlobalError())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    protected interface PushRegistApi {
        @POST("/api/PushInfo/regist")
        Completable registPush(@Header("authorization") String token, @Body PushRegistParams pushRegistParams);
    }
}
