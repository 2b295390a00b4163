/*
 * Reads one WeChat account's data by its id, and the list of chatrooms for the token's user. Both
 * methods put the token in a bearer header and hand the Retrofit Observable to observe. They share
 * no state and can be called in any order.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatUserInfoModel;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public class CloudUserLoader extends BaseLoader<CloudUserLoader.CloudUserApi> {
    /**
     * This calls /api/wechatChatroom/list, the same endpoint as
     * WechatUserLoader.getWechatChatRoomList.
     */
    public Observable<List<WeChatRoomModel>> getWechatChatRoomList(String token) {
        return observe(getApi().getWechatChatRoomList(createBearerAuth(token)));
    }

    /**
     * The id is sent as the query parameter named id, so 42 becomes ?id=42 on /api/wechataccount.
     */
    public Observable<WechatUserInfoModel> getWechatUserInfo(String token, long wechatAccountId) {
        return observe(getApi().getWechatUserInfo(createBearerAuth(token), wechatAccountId));
    }

    /**
     * Both paths start with a slash, so Retrofit resolves them from the host root and ignores any
     * path in the base URL.
     */
    protected interface CloudUserApi {
        @GET("/api/wechataccount")
        Observable<WechatUserInfoModel> getWechatUserInfo(@Header("authorization") String token, @Query("id") long wechatAccountId);

        @GET("/api/wechatChatroom/list")
        Observable<List<WeChatRoomModel>> getWechatChatRoomList(@Header("authorization") String token);
    }
}
