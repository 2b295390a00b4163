/*
 * Signs a user in at the token endpoint and makes the follow-up calls that need the resulting
 * token. loginByPwd posts a form with a password grant and sends the captcha data as headers.
 * refreshToken posts to the same endpoint with a refresh_token grant, and both calls send the
 * platform "android". getVerifyCode supplies the code and session id that loginByPwd takes, so it
 * comes first in a login; getCloudUserInfo and getOss then use the access token. loginByPwd and
 * getVerifyCode go through observeInMain, the others through observe.
 */
package cn.ac.alvario.net.api;

import cn.ac.alvario.model.CloudAccount;
import cn.ac.alvario.model.LoginResultModel;
import cn.ac.alvario.model.OSSModel;
import cn.ac.alvario.model.VerifyCodeModel;
import cn.ac.alvario.net.BaseLoader;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class LoginLoader extends BaseLoader<LoginLoader.LoginApi> {
    public Observable<CloudAccount> getCloudUserInfo(String token) {
        return observe(getApi().getCloudUserInfo(createBearerAuth(token)));
    }

    public Observable<LoginResultModel> loginByPwd(String username,
                                                   String password,
                                                   String verifyCode,
                                                   String verifySessionId) {
        // grant_type is fixed to "password". Username and password go in the form body, while
        // verifyCode and verifySessionId go as headers, which Retrofit omits when they are null.
        return observeInMain(getApi().loginByPwd("android", username, password, "password", verifyCode, verifySessionId));
    }

    /**
     * Takes the raw refresh token as a form field with grant_type "refresh_token" and sends no
     * authorization header.
     */
    public Observable<LoginResultModel> refreshToken(String refreshToken) {
        return observe(getApi().refreshToken("android", "refresh_token", refreshToken));
    }

    public Observable<VerifyCodeModel> getVerifyCode() {
        return observeInMain(getApi().getVerifyCode());
    }

    public Observable<OSSModel> getOss(String token) {
        return observe(getApi().getOssToken(createBearerAuth(token)));
    }

    protected interface LoginApi {
        @FormUrlEncoded
        @POST("token")
        Observable<LoginResultModel> loginByPwd(@Header("platform") String platform,
                                                @Field("username") String username,
                                                @Field("password") String password, @Field("grant_type") String grantType,
                                                @Header("verifyCode") String verifyCode,
                                                @Header("verifySessionId") String verifySessionId);

        @FormUrlEncoded
        @POST("token")
        Observable<LoginResultModel> refreshToken(@Header("platform") String platform,
                                                  @Field("grant_type") String grantType,
                                                  @Field("refresh_token") String refreshToken);

        @GET("/api/account/self")
        Observable<CloudAccount> getCloudUserInfo(@Header("authorization") String token);

        /**
         * Sends no authorization header, since its result feeds loginByPwd, the call that yields a
         * token.
         */
        @GET("api/Account/getVerifyCode")
        Observable<VerifyCodeModel> getVerifyCode();

        @GET("/api/aliyunOssSts")
        Observable<OSSModel> getOssToken(@Header("authorization") String token);

    }
}
