/*
 * Base for network loaders: a subclass names a Retrofit API interface as its type argument, the
 * constructor builds that API through HttpHostManager, and the subclass wraps its calls with
 * observe or observeInMain. Both wrappers apply handleGlobalError, which maps HTTP and socket
 * failures to LoginException, TokenException or ConnectException. It then picks a RetryConfig for
 * each of these types whose condition runs a side effect (an error toast, a login request or a
 * disconnect toast) and yields false, declining the retry. Other errors keep their type and get
 * the library's default retry config.
 */
package cn.ac.alvario.net;

import android.text.TextUtils;

import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ToastUtil;

import com.github.qingmei2.core.GlobalErrorTransformer;
import com.github.qingmei2.retry.RetryConfig;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

public abstract class BaseLoader<I>  {
    private static final int HTTP_CODE_BAD_REQUEST = 400;
    private static final int HTTP_CODE_UNAUTHORIZED = 401;
    private static final int HTTP_CODE_FORBIDDEN = 403;
    private static final int HTTP_CODE_NOT_FOUND = 404;
    private static final int HTTP_CODE_REQUEST_TIMEOUT = 408;
    private static final int HTTP_CODE_INTERNAL_SERVER_ERROR = 500;
    private static final int HTTP_CODE_BAD_GATEWAY = 502;
    private static final int HTTP_CODE_SERVICE_UNAVAILABLE = 503;
    private static final int HTTP_CODE_GATEWAY_TIMEOUT = 504;
    /**
     * Interface class taken from the subclass's type argument and handed to Retrofit.
     */
    Class<I> clazz;
    private I mApi;

    protected BaseLoader() {
        // Only the runtime class's own superclass declaration is read, so that class must pass a
        // concrete type, as in class X extends BaseLoader<SomeApi>. A superclass declared without
        // type arguments fails the ParameterizedType cast, and a type variable fails the Class
        // cast; both are rethrown as ClassCastException.
        Type type = this.getClass().getGenericSuperclass();
        try {
            ParameterizedType pm = (ParameterizedType) type;
            clazz = (Class<I>)pm.getActualTypeArguments()[0];
        }catch (NullPointerException e){
            NullPointerException npe = new NullPointerException("Generic type must be declared");
            npe.addSuppressed(e);
            throw npe;
        } catch (ClassCastException e) {
            ClassCastException cce = new ClassCastException("Generic type must be subclass of Cmd ");
            cce.addSuppressed(e);
            throw cce;
        }

        // Built eagerly, but null when HttpHostManager has no Retrofit yet and no OEM info to
        // build one.
        mApi = HttpHostManager.getInstance().create(clazz);
    }

    protected I getApi(){
        // Retries a constructor-time null; the result stays null until OEM info exists, and
        // callers receive that null.
        if (mApi==null){
            mApi = HttpHostManager.getInstance().create(clazz);
        }
        return mApi;
    }

    protected <T> Observable<T> observeInMain(Observable<T> observable) {
        // Upstream work and disposal run on the io scheduler, while items and mapped errors reach
        // subscribers on the Android main thread.
        return observable.compose(handleGlobalError()).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected <T> Observable<T> observe(Observable<T> observable) {
        // Same as observeInMain without the main-thread hop, so downstream code runs on the io
        // thread.
        return observable.compose(handleGlobalError()).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io());
    }

    /**
     * @param token 用户token
     * @return String
     */
    protected static String createBearerAuth(String token) {
        return "bearer " + token;
    }


    protected <T> GlobalErrorTransformer<T> handleGlobalError() {
        // Maps each upstream error to a type the retry step recognises: 400 becomes
        // LoginException; 401 falls through to 403 and both become TokenException; 404, 408, 500,
        // 502, 503 and 504 become ConnectException; other HTTP codes keep the original error. Each
        // new exception carries the original as its cause.
        Function1<Throwable, Observable<T>> globalWhen
                =
                throwable -> {
                    LogUtils.LOGE(throwable.getMessage());
                    if (throwable instanceof HttpException) {
                        HttpException httpError = (HttpException) throwable;
                        LogUtils.LOGE(String.format("got http exception code %d msg %s", httpError.code(), httpError.message()));
                        switch (httpError.code()) {
                            case HTTP_CODE_BAD_REQUEST:
                                LoginException le = new LoginException();
                                le.initCause(throwable);
                                return Observable.error(le);
                            case HTTP_CODE_UNAUTHORIZED:
                                //we think it is time to resend auth
                            case HTTP_CODE_FORBIDDEN:
                                //403 forbidden, treated as token error
                                TokenException te = new TokenException();
                                te.initCause(throwable);
                                return Observable.error(te);
                            case HTTP_CODE_NOT_FOUND:
                            case HTTP_CODE_REQUEST_TIMEOUT:
                            case HTTP_CODE_INTERNAL_SERVER_ERROR:
                            case HTTP_CODE_BAD_GATEWAY:
                            case HTTP_CODE_SERVICE_UNAVAILABLE:
                            case HTTP_CODE_GATEWAY_TIMEOUT:
                                ConnectException ce = new ConnectException();
                                ce.initCause(throwable);
                                return Observable.error(ce);
                            default:
                                break;
                        }
                    } else {
                        // A refused connection, an unknown host and a socket timeout are each
                        // folded into a fresh ConnectException, so the retry step handles them
                        // like the server codes above.
                        if (throwable instanceof ConnectException) {
                            LogUtils.LOGE("got ConnectException ");
                            ConnectException e = new ConnectException();
                            e.initCause(throwable);
                            return Observable.error(e);
                        }else if (throwable instanceof UnknownHostException) {
                            ConnectException e = new ConnectException();
                            e.initCause(throwable);
                            return Observable.error(e);
                        }else if (throwable instanceof SocketTimeoutException) {
                            ConnectException e = new ConnectException();
                            e.initCause(throwable);
                            return Observable.error(e);
                        } else {
                            //未知的异常
                            if (throwable instanceof JSONException) {
                                //解析数据异常
                                LogUtils.LOGE("model format error");
                            }
                        }
                    }
                    // Reached for unmapped HTTP codes and every other error, including
                    // JSONException, which is only logged first.
                    return Observable.error(throwable);
                };

            // Receives the mapped error. Example: a 503 became ConnectException above, so this
            // returns RetryConfig(1, 0, FuncConnError), whose condition shows the disconnect toast
            // and yields false, so the request is not repeated.
            Function1<Throwable, RetryConfig> retryConfigFactory
                = throwable -> {
            if (throwable instanceof LoginException) {
                // The cause is the HttpException attached in globalWhen, and its error body is
                // read here for the login toast. Any failure while reading it, including a missing
                // body, leaves msg null.
                Throwable error = throwable.getCause();
                String msg = null;
                if (error instanceof HttpException) {
                    try {
                        msg = ((HttpException) (error)).response().errorBody().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return new RetryConfig(1, 0, new LoginError(msg));
            } else if (throwable instanceof TokenException) {
                return new RetryConfig(1, 0, new FuncTokenError());
            } else if (throwable instanceof ConnectException) {
                return new RetryConfig(1, 0, new FuncConnError());
            }
            return new RetryConfig();
        };

        // Items pass through unchanged; the last argument logs each error handed to it and prints
        // its stack trace.
        return new GlobalErrorTransformer<>(Observable::just,
                globalWhen,
                retryConfigFactory,
                throwable -> {
                    LogUtils.LOGE("globalDoOnErrorConsumer \n", throwable.toString());
                    throwable.printStackTrace();
                    return Unit.INSTANCE;
                });
    }

    /**
     * Condition for login failures: shows the server's error_description when the body is JSON
     * with a non-empty value for it, then declines the retry.
     */
    private class LoginError implements Function0<Single<Boolean>>{

        private String msg;
        LoginError(String msg){
            this.msg = msg;
        }

        @Override
        public Single<Boolean> invoke() {
            // A null or empty body, non-JSON text or a missing field each skip the toast; parse
            // errors are only printed.
            if(!TextUtils.isEmpty(msg)){
                try {
                    JSONObject json = new JSONObject(msg);
                    String error = json.optString("error_description");
                    if(!TextUtils.isEmpty(error))
                        ToastUtil.showToast(error);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return Single.just(false);
        }
    }

    /**
     * Condition for token failures: asks TokenHolder to start a login with the token-timeout
     * reason, then declines the retry.
     */
    private class FuncTokenError implements Function0<Single<Boolean>> {
        @Override
        public Single<Boolean> invoke() {
            TokenHolder.getInstance().requestLogin(AppHolder.getContext(), TokenHolder.LOGIN_REASON_TOKEN_TIME_OUT);
            return Single.just(false);
        }
    }

    /**
     * Condition for connection failures: shows a fixed disconnect toast and declines the retry.
     */
    private class FuncConnError implements Function0<Single<Boolean>>{
        @Override
        public Single<Boolean> invoke() {
            ToastUtil.showToast("disconnect with server");
            return Single.just(false);
        }
    }

}
