/*
 * Fetches a batch of a WeChat account's own moments and emits the response as a String rather than
 * a parsed model. The call goes through observeInMain, not observe.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public class MomentsLoader extends BaseLoader<MomentsLoader.MomentsApi> {
    /**
     * createTimeSec, count and prevSnsId go out unchanged as query parameters. Retrofit leaves a
     * null prevSnsId out of the URL rather than sending it as text.
     */
    public Observable<String> getSelfMoments(String token, long wechatAccountId, long createTimeSec, int count, String prevSnsId) {
        return observeInMain(getApi().getSelfMoments(createBearerAuth(token), wechatAccountId,createTimeSec,count,prevSnsId));
    }

    interface MomentsApi {
        @GET("api/WechatAccount/fetchMoment")
        Observable<String> getSelfMoments(@Header("authorization") String token,@Query("wechatAccountId") long wechatAccountId,
                                          @Query("createTimeSec") long createTimeSec,
                                          @Query("count") int count,
                                          @Query("prevSnsId") String prevSnsId);
    }
}
