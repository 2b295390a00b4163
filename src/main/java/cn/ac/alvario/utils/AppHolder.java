package cn.ac.alvario.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.net.PushMgr;
import cn.ac.alvario.ui.main.MainActivity;

import com.umeng.message.UHandler;

import java.util.Map;

/**
 * The Application: holds the application context for the static helpers used everywhere.
 */
public class AppHolder extends Application {
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;
    private static Handler sMainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        sMainHandler = new Handler(Looper.getMainLooper());
        Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler.getInstance());
        // Both register their websocket observers and handlers in their constructors, so they must
        // exist before the socket opens at login.
        CloudUserManager.getInstance();
        ChatManager.getInstance();
        initPush();
    }

    /**
     * Registration itself runs at login (TokenHolder); the handlers are set once here.
     */
    private void initPush() {
        UHandler messageHandler = (context, msg) -> LogUtils.LOGE("PUSH_DEBUG", "push message: " + msg.extra);
        // A tapped notification opens the main screen with the message extras, as MipushActivity does.
        UHandler clickHandler = (context, msg) -> {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (msg.extra != null) {
                for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
                    if (entry.getKey() != null) {
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
            }
            context.startActivity(intent);
        };
        PushMgr.getInstance().setMessageHandler(this, messageHandler);
        PushMgr.getInstance().setNotificationClickHandler(this, clickHandler);
    }

    public static Context getContext() {
        return sContext;
    }

    public static Resources getResource() {
        return sContext.getResources();
    }

    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * A private preferences file of that name.
     */
    public static SharedPreferences getSP(String name) {
        return sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Posts r to the main thread, also when called there.
     */
    public static void postInUIThread(Runnable r) {
        sMainHandler.post(r);
    }

    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The versionName of this package, "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
