/*
 * Sends one feedback record as the body of a POST carrying the user's token, and reports only
 * success or failure. The Completable goes through handleGlobalError and is subscribed and
 * disposed on the RxJava IO scheduler.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.FeedModel;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class FeedbackLoader extends BaseLoader<FeedbackLoader.FeedbackApi> {
    /**
     * Nothing is sent until the Completable is subscribed, and each subscription posts the
     * feedback again.
     */
    public Completable feedback(String token, FeedModel param) {
        return getApi()
                .feedback(createBearerAuth(token), param)
                .compose(handleGlobalError())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    interface FeedbackApi {
        @POST("api/Feedback/createFeedback")
        Completable feedback(@Header("authorization") String token,
                             @Body FeedModel feedModel);
    }
}
