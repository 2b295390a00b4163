/*
 * Keeps the app's login session in a lazily created singleton. The access token, refresh token,
 * token type and expiry live in volatile fields and are mirrored into a private SharedPreferences
 * file, so a restarted process starts with the saved tokens but not logged in. A login result or a
 * stored refresh token leads to an account-info fetch. A complete answer opens a per-account Room
 * database, sets the logged-in flag, queues callback notification on a dedicated worker thread and
 * connects the web socket. Logout reverses this and opens the login screen, and web socket
 * notifications for auth failure or kick-out trigger logout.
 */
package cn.ac.alvario.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.room.Room;

import cn.ac.alvario.db.UserDatabase;
import cn.ac.alvario.model.CloudAccount;
import cn.ac.alvario.model.CloudAccountTenant;
import cn.ac.alvario.model.CompactCloudInfo;
import cn.ac.alvario.model.LoginResultModel;
import cn.ac.alvario.model.OSSModel;
import cn.ac.alvario.model.OemInfo;
import cn.ac.alvario.model.cmd.CmdNotify;
import cn.ac.alvario.net.LoginException;
import cn.ac.alvario.net.PushMgr;
import cn.ac.alvario.net.TokenException;
import cn.ac.alvario.net.Url;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.net.api.LoginLoader;
import cn.ac.alvario.ui.auth.LoginActivity;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.util.Locale;

public class TokenHolder {
    /**
     * Login results and account fetches are observed on this scheduler, and login/logout callbacks
     * are queued on it, so all of them run in order on the single token_worker thread.
     */
    private final Scheduler workScheduler;
    private final HandlerThread mWorkThread;

    /**
     * Intent extra key under which requestLogin passes one of the reason codes below to the login
     * screen.
     */
    public static final String LOGIN_REASON = "login_reason";
    public static final int LOGIN_REASON_USER_LOGIN = 1;
    /**
     * Default reason used by logout() with no argument, and so also for auth failures and
     * incomplete account data.
     */
    public static final int LOGIN_REASON_TOKEN_TIME_OUT = 2;
    public static final int LOGIN_REASON_KICK_OUT = 3;
    public static final int LOGIN_REASON_USER_LOGOUT = 4;


    /**
     * Volatile so UI threads see writes made on the worker thread; after logout the fields are
     * null while the stored copies are empty strings or 0.
     */
    private volatile String mAccessToken;
    private volatile String mTokenType;
    private volatile long mExpiresIn;
    private volatile String mRefreshToken;

    /**
     * Starts false even when saved tokens exist; only a successful account fetch sets it true, and
     * only logout sets it false.
     */
    private volatile boolean isLogined;
    /**
     * Set only by a successful account fetch; setupWebsocket reads account.id from it.
     */
    private volatile CloudAccount mCloudUser;

    /**
     * Non-null while an account fetch is in flight and used as a guard so at most one fetch runs;
     * every completion path (success, incomplete data, error) resets it to null under the instance
     * lock.
     */
    private Disposable mGetUserDispos;

    private LoginLoader mLoginLoader;

    /**
     * Held only in memory and starts at 0, so it does not survive a process restart.
     */
    private long mCurSelectWechatId =0;

    /**
     * Shared lazily created preferences handle; see getDefaultSP.
     */
    private static SharedPreferences mSp;
    private Disposable updateToken;


    /**
     * Reconnects only when logged in and the manager reports no binding; isLogined becomes true
     * only together with mCloudUser, which setupWebsocket needs.
     */
    public void checkAndRestartSocketService(){
        if ( isLogined){
            if ( !WebSocketManager.getInstance().isBinded()){
                setupWebsocket();
            }
        }
    }

    /**
     * Registered in the constructor and removed by release. AUTH_FAILED logs out with the timeout
     * reason, KICKED_OUT with the kick-out reason, and any other notify value is ignored.
     */
    private final AbstACWebSocketMessageHandler<CmdNotify> notifyHandler = new AbstACWebSocketMessageHandler<CmdNotify>() {
        @Override
        @NonNull
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdNotify response) {
            LogUtils.LOGD("TokenHodler AbstACWebSocketMessageHandler.onMessage()");
            switch (response.notify){
                case CmdNotify.NOTIFY.AUTH_FAILED:
                    logout();
                    break;
                case CmdNotify.NOTIFY.KICKED_OUT:
                    logout(LOGIN_REASON_KICK_OUT);
                    break;
            }
        }
    };

    /**
     * Only detaches the notification handler; the singleton, its worker thread and its state
     * remain.
     */
    public void release(){
        WebSocketManager.getInstance().unregisterHandler(notifyHandler);
    }

    private UserDatabase mDB;
    /**
     * Keyed by the callback's hashCode and held weakly, so registrants can be garbage collected
     * without unregistering; cleared references are pruned during notification.
     */
    private LongSparseArray<WeakReference<LoginStateCallback>> mLoginStateCallbacks;

    /**
     * Constructed once through SingletonHolder; the worker thread must be started before getLooper
     * is called, because the scheduler is built on its looper.
     */
    private TokenHolder() {
        LogUtils.LOGE("TokenHolder start constructor");
        mLoginStateCallbacks = new LongSparseArray<WeakReference<LoginStateCallback>>();
        mWorkThread = new HandlerThread("token_worker");
        mWorkThread.start();
        workScheduler = AndroidSchedulers.from(mWorkThread.getLooper());
        workScheduler.start();
        isLogined = false;
        // Missing keys yield "" and 0, so on a fresh install mRefreshToken is empty and
        // updateToken goes straight to the login screen.
        mAccessToken = getDefaultSP(AppHolder.getContext()).getString(SP_KEY_ACCESS_TOKEN,"");
        mRefreshToken = getDefaultSP(AppHolder.getContext()).getString(SP_KEY_REFRESH_TOKEN,"");
        mTokenType = getDefaultSP(AppHolder.getContext()).getString(SP_KEY_TOKEN_TYPE,"");
        mExpiresIn = getDefaultSP(AppHolder.getContext()).getLong(SP_KEY_EXPIRES_IN,0);

        // Registered last, after the token fields are loaded, so a notification that calls logout
        // finds initialised state.
        WebSocketManager.getInstance().registerHandler(notifyHandler);
        LogUtils.LOGE("TokenHolder end constructor");
    }

    /**
     * Static and synchronized so every caller gets one instance; the application context is used
     * so no Activity is retained by the static field.
     */
    private synchronized static SharedPreferences getDefaultSP(Context context) {
        LogUtils.LOGE("TokenHolder getDefaultSP");
        if ( mSp == null ){
            mSp = context.getApplicationContext().getSharedPreferences(TOKEN_SP_NAME, Context.MODE_PRIVATE);
        }
        return mSp;
    }

    /**
     * Uses the current access token, which is null after logout until a new login stores one.
     */
    public Observable<OSSModel> getOssKey(){
        return getLoader().getOss(this.getAccessToken());
    }

    /**
     * Returns the flag as it is now; the restore started by updateToken is asynchronous, so false
     * is returned even when a saved session will be restored moments later.
     */
    public boolean checkIsLoginOrGo2Login(){
        if (!isLogined){
            updateToken();
        }
        return isLogined;
    }

    public boolean isLogined() {
        return isLogined;
    }


    public String getAccessToken(){
        return mAccessToken;
    }

    private final static String SP_KEY_OEM = "sp_oem";
    /**
     * Returns the raw JSON stored by setOem, or "" if none was stored.
     */
    public String getOem(){
        return getDefaultSP(AppHolder.getContext()).getString(SP_KEY_OEM,"");
    }
    /**
     * Returns null for an empty value, for JSON that fails to parse (the exception is swallowed),
     * or when parsing yields null.
     */
    public OemInfo checkOem(){
        String oem = getOem();
        if ( !TextUtils.isEmpty(oem)){
            Gson gson = new Gson();
            try {
                OemInfo oemInfo = gson.fromJson(oem, OemInfo.class);
                if (oemInfo != null){
                    return oemInfo;
                }
            } catch (Exception e){

            }
        }
        return null;
    }

    public long getCurSelectWechatId() {
        return mCurSelectWechatId;
    }

    public void setCurSelectWechatId(long mCurSelectWechatId) {
        this.mCurSelectWechatId = mCurSelectWechatId;
    }

    public void setOem(String oem) {
        getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_OEM,oem).apply();
    }

    private static final String SP_KEY_UMENG_DEVICE_TOKEN = "umeng_device_token";
    public void setUmengDeviceToken(String token){
        getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_UMENG_DEVICE_TOKEN,token).apply();
    }

    public String getUmengDeviceToken(){
        return getDefaultSP(AppHolder.getContext()).getString(SP_KEY_UMENG_DEVICE_TOKEN,"");
    }

    private static final String SP_KEY_UMENG_ALIAS = "umeng_alias";
    public void setUmengAliasSucc(boolean succ){
        getDefaultSP(AppHolder.getContext()).edit().putBoolean(SP_KEY_UMENG_ALIAS,succ).apply();
    }

    public boolean isUmengAliasSucc(){
        return getDefaultSP(AppHolder.getContext()).getBoolean(SP_KEY_UMENG_ALIAS, false);
    }

    /**
     * Null until an account fetch has succeeded or when the account part is absent.
     */
    public CompactCloudInfo getCloudUserInfo(){
        if ( mCloudUser == null || mCloudUser.account == null ){
            return null;
        }
        return mCloudUser.account.getCompactInfo();
    }
    public CloudAccountTenant getTenantInfo(){
        if ( mCloudUser == null ){
            return null;
        }
        return mCloudUser.tenant;
    }

    /**
     * Null before the first successful account fetch and after logout, so callers must check.
     */
    public UserDatabase getDB(){
        return mDB;
    }

    public synchronized void logout(){
        logout(LOGIN_REASON_TOKEN_TIME_OUT);
    }

    /**
     * isLogined is cleared first so concurrent readers stop treating the session as valid. Each
     * token is nulled in memory and written as "" or 0, so the next start finds no refresh token.
     */
    public synchronized void logout(int reason) {
        LogUtils.LOGE("logout call:"+reason);
        isLogined = false;
        // clear access token
        mAccessToken = null;
        getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_ACCESS_TOKEN,"").apply();
        mRefreshToken = null;
        getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_REFRESH_TOKEN,"").apply();
        mExpiresIn = 0;
        getDefaultSP(AppHolder.getContext()).edit().putLong(SP_KEY_EXPIRES_IN,0).apply();
        mTokenType = null;
        getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_TOKEN_TYPE,"").apply();

        // Closed and dropped so no caller keeps using the previous account's database.
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
        CloudUserManager.getInstance().onLogout();
        requestLogin(AppHolder.getContext(), reason);
        // Queued rather than called directly, so listeners run on the worker thread after the
        // login screen has been requested and outside this method's lock.
        workScheduler.scheduleDirect(() -> notifyLogoutForAll());
        LogUtils.LOGE("", "logout StackTrace", new Throwable());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because callers pass the application context, not an
     * Activity.
     */
    public synchronized void requestLogin(@NonNull Context context, int reason){
        LogUtils.LOGE("start request login() reason:"+reason);
        LogUtils.LOGE("", "why???", new Throwable());
        Intent kefuIntent = new Intent(context, LoginActivity.class);
        kefuIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        kefuIntent.putExtra(LOGIN_REASON, reason);
        context.startActivity(kefuIntent);
    }

    /**
     * With no refresh token the login screen opens with USER_LOGIN as the reason; otherwise the
     * session is restored through updateTokenFirst.
     */
    public void updateToken(){
        if (TextUtils.isEmpty(mRefreshToken)){
            requestLogin(AppHolder.getContext(),LOGIN_REASON_USER_LOGIN);
        } else {
            updateTokenFirst();
        }
    }

    /**
     * Sends no token request. When not logged in, it checks the stored access token by fetching
     * account info; when already logged in, it only reconnects the socket. The guard is read under
     * the instance lock, so concurrent callers start at most one fetch.
     */
    public void updateTokenFirst(){

        if (TextUtils.isEmpty(mRefreshToken)){
            requestLogin(AppHolder.getContext(),LOGIN_REASON_USER_LOGIN);
        }else if (updateToken == null){
            if ( !isLogined ){
                synchronized (this) {
                    if (mGetUserDispos == null) {
                        mGetUserDispos = getLoader()
                                .getCloudUserInfo(TokenHolder.getInstance().getAccessToken())
                                .observeOn(workScheduler)
                                .subscribe(cloudUserModel -> {
                                    synchronized (TokenHolder.this) {
                                        LogUtils.LOGE("on cloud account update " + cloudUserModel);
                                        // Any missing part is treated like an invalid session:
                                        // logout clears the tokens and opens the login screen with
                                        // the timeout reason.
                                        if (cloudUserModel == null ||
                                                cloudUserModel.account == null ||
                                                cloudUserModel.tenant == null) {
                                            mGetUserDispos = null;
                                            TokenHolder.this.logout();
                                            return;
                                        } else {
                                            PushMgr.getInstance().registerUmeng(AppHolder.getContext());

                                            // One database file per account id; for example,
                                            // account 42 opens db_user_42.db.
                                            mDB = Room.databaseBuilder(AppHolder.getContext(), UserDatabase.class,
                                                    String.format(Locale.getDefault(), "db_user_%d.db", cloudUserModel.account.id))
                                                    .addMigrations(UserDatabase.MIGRATION_1_2)
                                                    .build();
                                            // This handler already runs on the worker thread, so
                                            // the queued notification runs after this block ends,
                                            // when mCloudUser is already assigned.
                                            isLogined = true;
                                            workScheduler.scheduleDirect(() -> notifyLoginForAll());
                                            mCloudUser = cloudUserModel;
                                            mGetUserDispos = null;
                                            // Must follow the assignment of mCloudUser, because
                                            // the URL needs the account id.
                                            setupWebsocket();
                                        }
                                    }
                                }, throwable -> {
                                    // On a network or server error, only the guard is cleared so a
                                    // later call can retry; the session stays logged out and no
                                    // logout or login screen follows.
                                    synchronized (TokenHolder.this) {
                                        mGetUserDispos = null;
                                    }
                                    LogUtils.LOGE("cloud account get error ");
                                    throwable.printStackTrace();
                                });
                    }
                }

            }else {
                setupWebsocket();
            }
        }
    }

    /**
     * The callback is held weakly so a closed screen is not retained. A reply without an image or
     * a session id reports error code 0 with a fixed message, while a thrown error is only printed
     * and the callback is never told.
     */
    public void requestVerifyCode(VerifyCodeCallback callback){
        WeakReference<VerifyCodeCallback> weakReference = new WeakReference<>(callback);
        getLoader()
                .getVerifyCode()
                .subscribe(verifyCodeModel -> {
                    VerifyCodeCallback verifyCallback = weakReference.get();
                    if ( verifyCallback == null ){
                        return;
                    }
                    if ( verifyCodeModel == null ||
                            TextUtils.isEmpty(verifyCodeModel.verifyCodeImage) ||
                            TextUtils.isEmpty(verifyCodeModel.verifySessionId)){
                        verifyCallback.onVerifyCodeError(0, "无法获取验证码");
                    }else {
                        verifyCallback.onVerifyCodeGet( verifyCodeModel.verifyCodeImage,verifyCodeModel.verifySessionId);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    /**
     * Written only after a successful password login and not cleared by logout.
     */
    public String getCurrentUserName(){
        return  getDefaultSP(AppHolder.getContext()).getString(SP_KEY_CURRENT_USER_NAME,"");
    }

    /**
     * PROCESSING is reported synchronously on the caller's thread before any request; the final
     * result arrives later on the worker thread.
     */
    public void tryLogin(String userName,
                                     String userPwd,
                                     String vcode,
                                     String vcodeSessionId,
                                     LoginActionListener callback){
        callback.onLoginAction(LoginActionListener.LOGIN_STATE_PROCESSING, 0);
        if ( !verifyUserName(userName)){
            callback.onLoginAction(LoginActionListener.LOGIN_STATE_ERROR,
                    LoginActionListener.LOGIN_ERROR_CODE.INVALID_USER_NAME);
            return;
        }
        WeakReference<LoginActionListener> weakReference = new WeakReference<>(callback);
        getLoader()
                .loginByPwd(userName, userPwd, vcode, vcodeSessionId)
                .observeOn(workScheduler)
                .subscribe(loginResultModel -> {
                    LogUtils.LOGE("on login result " + loginResultModel.toString());
                    // Tokens are stored and the account fetch starts before the listener is
                    // checked, so a collected listener still gets a logged-in session.
                    int resp = refreshLoginResult(loginResultModel);
                    LoginActionListener listener = weakReference.get();
                    if ( listener != null ){
                        if ( resp != 0 ){
                            listener.onLoginAction(LoginActionListener.LOGIN_STATE_ERROR, resp);
                        }else {
                            // The user name is saved only when refreshLoginResult returns 0.
                            getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_CURRENT_USER_NAME,userName).apply();
                            listener.onLoginAction(LoginActionListener.LOGIN_STATE_SUCCESS, 0);
                        }
                    }
                    return;
                }, throwable -> {
                    LoginActionListener listener = weakReference.get();
                    if ( listener != null ){
                        // Thrown errors are mapped by type: TokenException to a verification-code
                        // error, ConnectException to a connection error, LoginException to a
                        // password error, and anything else to INTERNAL_ERROR.
                        if ( throwable instanceof TokenException){
                            listener.onLoginAction(LoginActionListener.LOGIN_STATE_ERROR,
                                    LoginActionListener.LOGIN_ERROR_CODE.INVALID_VERIFY_CODE);
                        } else if ( throwable instanceof ConnectException) {
                            listener.onLoginAction(LoginActionListener.LOGIN_STATE_ERROR,
                                    LoginActionListener.LOGIN_ERROR_CODE.COULD_NOT_CONNECT_TO_SERVER);
                        } else if ( throwable instanceof LoginException){
                            listener.onLoginAction(LoginActionListener.LOGIN_STATE_ERROR,
                                    LoginActionListener.LOGIN_ERROR_CODE.INVALID_PASSWORD);
                        } else {
                            listener.onLoginAction(LoginActionListener.LOGIN_STATE_ERROR,
                                    LoginActionListener.LOGIN_ERROR_CODE.INTERNAL_ERROR);
                        }
                    }
                    return;
                });
    }

    /**
     * Private preferences file that holds the tokens, the user name and the other values stored by
     * this class.
     */
    private static final String TOKEN_SP_NAME = "sp_token";

    private static final String SP_KEY_ACCESS_TOKEN = "user_access_token";
    private static final String SP_KEY_REFRESH_TOKEN = "user_refresh_token";
    private static final String SP_KEY_EXPIRES_IN = "user_expires_in";
    private static final String SP_KEY_TOKEN_TYPE = "user_token_type";
    private static final String SP_KEY_CURRENT_USER_NAME = "current_user";

    /**
     * An empty error field means success. The four token values are then stored in memory and in
     * preferences, and either the account fetch starts or the socket is reconnected. It returns 0
     * before that fetch completes, so 0 means the tokens were accepted, not that the account is
     * loaded.
     */
    private int refreshLoginResult(LoginResultModel model){
        int err_code = -1;
        if (TextUtils.isEmpty(model.error)){
            mAccessToken = model.access_token;
            getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_ACCESS_TOKEN,mAccessToken).apply();

            mRefreshToken = model.refresh_token;
            getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_REFRESH_TOKEN,mRefreshToken).apply();

            mTokenType = model.token_type;
            getDefaultSP(AppHolder.getContext()).edit().putString(SP_KEY_TOKEN_TYPE,mTokenType).apply();

            mExpiresIn = model.expires_in;
            getDefaultSP(AppHolder.getContext()).edit().putLong(SP_KEY_EXPIRES_IN,mExpiresIn).apply();
            if ( !isLogined ){
                synchronized (this) {
                    if (mGetUserDispos == null) {
                        mGetUserDispos = getLoader()
                                .getCloudUserInfo(TokenHolder.getInstance().getAccessToken())
                                .observeOn(workScheduler)
                                .subscribe(cloudUserModel -> {
                                    synchronized (TokenHolder.this) {
                                        LogUtils.LOGE("on cloud account update " + cloudUserModel);
                                        if (cloudUserModel == null ||
                                                cloudUserModel.account == null ||
                                                cloudUserModel.tenant == null) {
                                            mGetUserDispos = null;
                                            TokenHolder.this.logout();
                                            return;
                                        } else {
                                            PushMgr.getInstance().registerUmeng(AppHolder.getContext());

                                            mDB = Room.databaseBuilder(AppHolder.getContext(), UserDatabase.class,
                                                    String.format(Locale.getDefault(), "db_user_%d.db", cloudUserModel.account.id))
                                                    .addMigrations(UserDatabase.MIGRATION_1_2)
                                                    .build();
                                            isLogined = true;
                                            workScheduler.scheduleDirect(() -> notifyLoginForAll());
                                            mCloudUser = cloudUserModel;
                                            mGetUserDispos = null;
                                            setupWebsocket();
                                        }
                                    }
                                }, throwable -> {
                                    synchronized (TokenHolder.this) {
                                        mGetUserDispos = null;
                                    }
                                    LogUtils.LOGE("cloud account get error ");
                                    throwable.printStackTrace();
                                });
                    }
                }
            }else {
                setupWebsocket();
            }
            return 0;
        }else {
            // A failed result ends an active session first, which also opens the login screen.
            if ( isLogined ){
                logout();
            }
            // model.error is non-empty here, so the switch on it cannot see null. The two server
            // messages map to codes 6 and 5, invalid_grant maps to 7, and any other text leaves
            // -1.
            switch (model.error){
                case "invalid_grant":
                    err_code = LoginActionListener.LOGIN_ERROR_CODE.INTERNAL_ERROR;
                    break;

                case "验证码输入有误":
                    err_code = LoginActionListener.LOGIN_ERROR_CODE.INVALID_VERIFY_CODE;
                    break;

                case "账号或者密码不正确.":
                    err_code = LoginActionListener.LOGIN_ERROR_CODE.INVALID_PASSWORD;
                    break;
            }
        }
        return err_code;
    }

    /**
     * Builds the socket URL from the scheme, host, port, account id and access token; mCloudUser
     * must be non-null.
     */
    private void setupWebsocket(){
        String imUrl = String.format(Locale.getDefault(),
                Url.WS_SCHEME + "://%s:%d/?client=kefu-client&accountId=%d&accessToken=%s",
                Url.HOST,
                Url.WEB_SOCKET_PORT,
                mCloudUser.account.id,
                TokenHolder.getInstance().getAccessToken());
        WebSocketManager.getInstance().connect(AppHolder.getContext(), imUrl);
        // keep the access token out of the log
        LogUtils.LOGE("web socket start connect to \n" + imUrl.replaceAll("accessToken=[^&]*", "accessToken=***"));
    }


    /**
     * States are 1 to 3 and error codes 3 to 7; PROCESSING and SUCCESS always carry error code 0.
     */
    public interface LoginActionListener{
        public static final int LOGIN_STATE_PROCESSING = 0x01;
        public static final int LOGIN_STATE_SUCCESS = 0x02;
        public static final int LOGIN_STATE_ERROR = 0x03;

        public interface LOGIN_ERROR_CODE {
            public static final int INVALID_USER_NAME = 3;
            public static final int COULD_NOT_CONNECT_TO_SERVER = 4;
            public static final int INVALID_PASSWORD = 5;
            public static final int INVALID_VERIFY_CODE = 6;
            public static final int INTERNAL_ERROR = 7;
        }
        public void onLoginAction(int status,  int errCode);
    }

    private boolean verifyUserName(String userName){
        return true;
    }

    public interface VerifyCodeCallback{
        public void onVerifyCodeGet(String data, String sessionId);
        public void onVerifyCodeError(int code, String msg);
    }

    public static String getLoginErrorMsgByCode(int code){

        return "";
    }

    /**
     * A callback already stored under its hash code is not re-added; a different object with the
     * same hash code replaces the stored entry.
     */
    public void registerLoginStateCallback(LoginStateCallback callback){
        synchronized (mLoginStateCallbacks) {
            WeakReference<LoginStateCallback> old = mLoginStateCallbacks.get(callback.hashCode());
            if ( old == null || old.get() != callback ){
                mLoginStateCallbacks.put(callback.hashCode(), new WeakReference<>(callback));
            }
        }
    }

    /**
     * Removes the entry only if it holds this very object, so a different callback sharing the
     * hash code stays registered.
     */
    public void unregisterLoginStateCallback(LoginStateCallback callback){
        synchronized (mLoginStateCallbacks) {
            WeakReference<LoginStateCallback> old = mLoginStateCallbacks.get(callback.hashCode());
            if ( old != null && old.get() == callback ){
                mLoginStateCallbacks.remove(callback.hashCode());
            }
        }
    }

    /**
     * Walks from the last index down so that removeAt on a cleared reference never shifts an index
     * still to be visited; with size 3 it visits 2, 1, 0, and removing 1 leaves 0 in place.
     * Callbacks run on the worker thread while the map lock is held.
     */
    private void notifyLoginForAll(){
        synchronized (mLoginStateCallbacks) {
            int size = mLoginStateCallbacks.size();
            LogUtils.LOGE("onLogin callback size " + size);
            while ( size > 0){
                LoginStateCallback cb = mLoginStateCallbacks.valueAt(size - 1).get();
                if ( cb == null ){
                    mLoginStateCallbacks.removeAt(size - 1);
                }else {
                    cb.onLogin();
                    LogUtils.LOGE(String.format("call %s onLogin", cb.getClass().getSimpleName()));
                }
                size--;
            }
        }
    }

    /**
     * Same downward walk and pruning as notifyLoginForAll, calling onLogout instead.
     */
    private void notifyLogoutForAll(){
        LogUtils.LOGE("onLogout");
        synchronized (mLoginStateCallbacks) {
            int size = mLoginStateCallbacks.size();
            while ( size > 0){
                LoginStateCallback cb = mLoginStateCallbacks.valueAt(size - 1).get();
                if ( cb == null ){
                    mLoginStateCallbacks.removeAt(size - 1);
                }else {
                    cb.onLogout();
                }
                size--;
            }
        }
    }

    public static interface LoginStateCallback {
        public void onLogin();
        public void onLogout();
    }

    /**
     * Created lazily at most once, using a double check under the instance lock.
     */
    private LoginLoader getLoader(){
        if ( mLoginLoader == null ){
            synchronized (this){
                if ( mLoginLoader == null ){
                    mLoginLoader = new LoginLoader();
                }
            }
        }
        return mLoginLoader;
    }

    /**
     * The holder class defers construction to the first call, and class initialisation makes that
     * construction happen exactly once.
     */
    public static TokenHolder getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private static final class SingletonHolder {
        private static final TokenHolder INSTANCE = new TokenHolder();
    }
}
