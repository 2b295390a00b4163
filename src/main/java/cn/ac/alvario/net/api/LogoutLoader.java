/*
 * Signs out the token's session with a GET that returns no data. The Completable goes through
 * handleGlobalError and is subscribed and disposed on the RxJava IO scheduler, with no observeOn
 * set.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.http.GET;
import retrofit2.http.Header;

public class LogoutLoader extends BaseLoader<LogoutLoader.LogoutApi> {
    /**
     * Nothing is sent until subscription, and each subscription makes a new request.
     */
    public Completable signout(String token) {
        return getApi()
                .signout(createBearerAuth(token))
                .compose(handleGlobalError())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    protected interface LogoutApi {
        @GET("/api/account/signout")
        Completable signout(@Header("authorization") String token);
    }
}
