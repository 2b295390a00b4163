/*
 * Fetches a user's pending friend and chatroom messages and posts chatroom operations, all with
 * the user's token. The two fetches go through observe and emit message lists. createRoomOperate
 * builds its own chain: handleGlobalError is applied to the Completable, which is then set to
 * subscribe and dispose on the RxJava IO scheduler. The three calls share only the API instance
 * from getApi, and none depends on another being called first.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.ChatRoomOperateParams;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class ChatLoader extends BaseLoader<ChatLoader.ChatApi> {
    public Observable<List<FriendChatMessage>> getUnfetchedFriendMessage(String token) {
        return observe(getApi().getUnfetchedFriendMessage(createBearerAuth(token)));
    }

    public Observable<List<ChatroomChatMessage>> getUnfetchedChatRoomMessage(String token) {
        return observe(getApi().getUnfetchedChatRoomMessage(createBearerAuth(token)));
    }

    /**
     * No observeOn is applied, so subscribers get the result on the thread where the request ends,
     * not on one chosen here.
     */
    public Completable createRoomOperate(String token, ChatRoomOperateParams chatRoomOperateParams) {
        return getApi()
                .createRoomOperate(createBearerAuth(token), chatRoomOperateParams)
                .compose(handleGlobalError())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }


    interface ChatApi {
        @GET("api/friendMessage/listunfetchedmessages")
        Observable<List<FriendChatMessage>> getUnfetchedFriendMessage(@Header("authorization") String token);

        @GET("api/chatroomMessage/listunfetchedmessages")
        Observable<List<ChatroomChatMessage>> getUnfetchedChatRoomMessage(@Header("authorization") String token);

        /**
         * The configured converter serializes the params object as the POST body; the call reports
         * only success or failure and returns no data.
         */
        @POST("api/WechatChatroom/chatroomOperate")
        Completable createRoomOperate(@Header("authorization") String token,
                                      @Body ChatRoomOperateParams chatRoomOperateParams);
    }
}
