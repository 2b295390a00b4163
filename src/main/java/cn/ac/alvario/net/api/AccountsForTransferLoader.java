/*
 * Lists the accounts that a friend or chatroom can be moved to, and makes that move with the
 * user's token. Each public method turns the raw token into an authorization header with
 * createBearerAuth. It then calls the matching Retrofit method on the interface from getApi and
 * passes the returned Observable through observe. A caller first fetches the candidate accounts,
 * then passes one account's id to allot as toAccountId.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.AccountsForTransfer;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public class AccountsForTransferLoader extends BaseLoader<AccountsForTransferLoader.AccountsForTransferApi> {
  /**
   * Emits the account list as the GET returns it; nothing here filters or sorts it.
   */
  public Observable<List<AccountsForTransfer>> getAccountsForTransfer(String token) {
    return observe(getApi().getAccountsForTransfer(createBearerAuth(token)));
  }
  /**
   * isFriend picks the target: true moves a friend via wechatFriend/allot, false moves a chatroom via
   * wechatChatroom/allot, with wechatFriendId sent as wechatChatroomId.
   */
  public Observable<Object> allot(String token, long wechatFriendId, long toAccountId,boolean notifyReceiver,String comment, boolean isFriend) {
    if(isFriend){
      return observe(getApi().allot(createBearerAuth(token), wechatFriendId,toAccountId,notifyReceiver,comment));
    }else {
      return observe(getApi().allotRoom(createBearerAuth(token), wechatFriendId,toAccountId,notifyReceiver,comment));
    }

  }

  /**
   * These paths have no leading slash, so Retrofit resolves them against the base URL's path
   * rather than the host root.
   */
  interface AccountsForTransferApi {
    @GET("api/account/myDepartmentAccountsForTransfer")
     Observable<List<AccountsForTransfer>> getAccountsForTransfer(@Header("authorization") String token);
    /**
     * The PUT has no body and sends all four values as query parameters; Retrofit leaves a null
     * comment out of the URL.
     */
    @PUT("api/wechatFriend/allot" )
    Observable<Object> allot(@Header("authorization") String token, @Query("wechatFriendId") long wechatFriendId, @Query("toAccountId") long toAccountId,
                             @Query("notifyReceiver") boolean notifyReceiver, @Query("comment") String comment);
    @PUT("api/wechatChatroom/allot" )
    Observable<Object> allotRoom(@Header("authorization") String token, @Query("wechatChatroomId") long wechatChatroomId, @Query("toAccountId") long toAccountId,
                             @Query("notifyReceiver") boolean notifyReceiver, @Query("comment") String comment);

  }
}
