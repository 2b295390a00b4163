/*
 * Reads a WeChat user's friends, friend groups and chatrooms, and looks up a single friend by id.
 * Each public method puts the token in a bearer header, calls the matching Retrofit method and
 * passes the Observable to observe. The methods share no state beyond the API instance from getApi
 * and need no call order. getAllWechatFriend forwards prevId and count unchanged, leaving it to
 * the caller to choose them for each request.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.model.WechatGroupingModel;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public class WechatUserLoader extends BaseLoader<WechatUserLoader.WechatUserApi> {
    /**
     * prevId and count go into the query string unchecked, so a zero or negative count reaches the
     * server as it is.
     */
    public Observable<List<WechatFriendInfoModel>> getAllWechatFriend(String token, long prevId,int count) {
        return observe(getApi().getAllWechatFriend(createBearerAuth(token),prevId,count));
    }

    /**
     * groupType is sent as the groupType query parameter; the server decides which values are
     * valid.
     */
    public Observable<List<WechatGroupingModel>> getWechatGrouping(String token, int groupType) {
        return observe(getApi().getWechatGrouping(createBearerAuth(token),groupType));
    }

    public Observable<List<WeChatRoomModel>> getWechatChatRoomList(String token) {
        return observe(getApi().getWechatChatRoomList(createBearerAuth(token)));
    }

    /**
     * Both ids are sent as query parameters, and the result is one friend model rather than a
     * list.
     */
    public Observable<WechatFriendInfoModel> getWechatFriendById(String token, long wechatAccountId, long wechatFriendId) {
     return observe(getApi().getWechatFriendById(createBearerAuth(token),wechatAccountId,wechatFriendId));
    }

    /**
     * Every path begins with a slash, so Retrofit resolves them from the host root, whatever path
     * the base URL has.
     */
    protected interface WechatUserApi {
        @GET("/api/wechatFriend/list")
        Observable<List<WechatFriendInfoModel>> getAllWechatFriend(@Header("authorization") String token,@Query("prevId")long prevId,@Query("count")int count);

        @GET("/api/WechatGroup/list")
        Observable<List<WechatGroupingModel>> getWechatGrouping(@Header("authorization") String token,@Query("groupType") int groupType);

        /**
         * Same endpoint as CloudUserLoader.getWechatChatRoomList; both read it as a list of
         * WeChatRoomModel.
         */
        @GET("/api/wechatChatroom/list")
        Observable<List<WeChatRoomModel>> getWechatChatRoomList(@Header("authorization")String token);

        @GET("/api/wechatFriend/getByWechatAccountIdAndWechatFriendId")
        Observable<WechatFriendInfoModel> getWechatFriendById(@Header("authorization")String token,@Query("wechatAccountId")long wechatAccountId,@Query("wechatFriendId") long wechatFriendId);

        /**
         * Mirrors the friend lookup for chatrooms: an account id and a chatroom id give one
         * WeChatRoomModel.
         */
        @GET("/api/wechatChatroom/getByWechatAccountIdAndWechatChatroomId")
        Observable<WeChatRoomModel> getWechatRoomById(@Header("authorization") String token, @Query("wechatAccountId")long wechatAccountId,@Query("wechatChatroomId") long wechatChatroomId);
    }
}
