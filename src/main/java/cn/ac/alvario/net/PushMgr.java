/*
 * Sets up Umeng push. registerUmeng obtains a device token, stores it in TokenHolder and passes
 * it, with the current user name, to setUmengAlias. The alias is the token followed by the user
 * name. Once the push service accepts it, registerToAcServer sends that same string, together with
 * the OS, the app version and, on MIUI or EMUI, extra push fields, to the app server and records
 * the outcome in TokenHolder. A static flag stops a second alias request from starting while one
 * is pending.
 */
package cn.ac.alvario.net;

import android.content.Context;
import android.text.TextUtils;

import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.PushRegistParams;
import cn.ac.alvario.net.api.PushRegisterLoader;
import cn.ac.alvario.utils.AppHolder;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.SimpleDeviceUtils;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PushMgr {
    /**
     * Created lazily on the first getInstance call, with no locking.
     */
    private static PushMgr instance;
    PushRegisterLoader pushRegisterLoader;

    public static PushMgr getInstance() {
        if (instance == null) {
            instance = new PushMgr();
        }
        return instance;
    }

    public void setMessageHandler(Context pContext, UHandler handler){
        PushAgent.getInstance(pContext).setMessageHandler(handler);
    }

    public void setNotificationClickHandler(Context pContext, UHandler handler) {
        PushAgent.getInstance(pContext).setNotificationClickHandler(handler);
    }

    public void registerUmeng(final Context pContext){
        final PushAgent pushAgent = PushAgent.getInstance(pContext);
        // Turns off notification display while the app is in the foreground.
        pushAgent.setNotificaitonOnForeground(false);
        LogUtils.LOGE("PUSH_DEBUG","registerUmeng：-------->  ");
        pushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                LogUtils.LOGE("PUSH_DEBUG","注册成功：deviceToken：-------->  " + deviceToken);
                TokenHolder.getInstance().setUmengDeviceToken(deviceToken);
                // The alias needs a user name, so with nobody logged in setUmengAlias returns and
                // no alias is set.
                setUmengAlias(pContext, deviceToken, TokenHolder.getInstance().getCurrentUserName());
            }

            @Override
            public void onFailure(String errCode, String errDesc) {
                LogUtils.LOGE("PUSH_DEBUG","注册失败：-------->  s:" + errCode + ",s1:" + errDesc);
            }
        });
    }

    /**
     * True from the start of an alias request until its callback runs; a call made meanwhile is
     * dropped, not queued. It is static, so all instances share it.
     */
    static boolean isSettingAlias = false;
    public void setUmengAlias(Context pContext, String deviceToken, String userName) {
        // A null or empty token or user name ends the call before the flag is touched.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(deviceToken)) {
            return;
        }

        if(isSettingAlias){
            return;
        }
        LogUtils.LOGE("PUSH_DEBUG","注册成功：setUmengAlias：-------->  ");
        isSettingAlias = true;
        // registerToAcServer uses this loader, so it only works after this point has been reached.
        pushRegisterLoader = new PushRegisterLoader();
        final PushAgent pushAgent = PushAgent.getInstance(pContext);
        // The alias is the token followed by the user name; for example, token abc and user bob
        // give abcbob, the same string later sent as PushToken.
        pushAgent.setAlias(deviceToken + userName, "自有id", (isSuccess, message) -> {
                    // The flag is cleared first, so a failed request also lets the next attempt
                    // through.
                    isSettingAlias = false;
                    if (isSuccess) {
                        registerToAcServer(pContext, deviceToken, userName);
                    }
                    LogUtils.LOGE("PUSH_DEBUG", "setUmengAlias(): " + isSuccess + ", " + message);
                }
        );
    }

    private void registerToAcServer(Context pContext, String deviceToken, String userName) {
        PushRegistParams params = new PushRegistParams();
        params.OS = "android";
        params.AppVersion = AppHolder.getAppVersion(pContext.getApplicationContext());
        params.PushToken = deviceToken + userName;

        SimpleDeviceUtils.SystemType systemType = SimpleDeviceUtils.getSystemType();
        // MIUI and EMUI both set the mipush flag and name the activity.
        if(systemType == SimpleDeviceUtils.SystemType.SYS_MIUI || systemType == SimpleDeviceUtils.SystemType.SYS_EMUI){
            params.mipush = true;
            params.mi_activity = "cn.ac.alvario.ui.MipushActivity";
        }

        LogUtils.LOGE("PUSH_DEBUG", "registerToAcServer ");

        // subscribeOn moves the subscription to the main thread; success and failure each record a
        // flag in TokenHolder.
        pushRegisterLoader.registPush(TokenHolder.getInstance().getAccessToken(), params)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            LogUtils.LOGE("PUSH_DEBUG", "regist push to ac serve succ");
                            TokenHolder.getInstance().setUmengAliasSucc(true);
                        },
                        e -> {
                            LogUtils.LOGE("PUSH_DEBUG", "regist push to ac serve fail");
                            TokenHolder.getInstance().setUmengAliasSucc(false);
                            e.printStackTrace();
                        });

    }
}
