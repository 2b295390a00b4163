/*
 * Writes to logcat at several levels, using the tag "alvario" when no tag is given and "null" for
 * a null message. The static LOGGING_ENABLED flag turns every log call on or off.
 * getErrorPrintStream opens a timestamped file for crash output.
 */
package cn.ac.alvario.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具类. Messages go to logcat under one tag unless one is given; crashes go to a file.
 */
public class LogUtils {
    private static final String TAG = "alvario";
    private static final String ERROR_DIR = "crash";

    /**
     * The flag is public and mutable and is read on each call. It does not affect
     * getErrorPrintStream.
     */
    public static boolean LOGGING_ENABLED = true;

    private LogUtils() {
    }

    /**
     * Both a null tag and an empty tag fall back to the shared tag.
     */
    private static String tag(String tag) {
        return TextUtils.isEmpty(tag) ? TAG : tag;
    }

    private static String msg(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void LOGE(String msg) {
        LOGE(TAG, msg);
    }

    public static void LOGE(String tag, String msg) {
        if (LOGGING_ENABLED) {
            Log.e(tag(tag), msg(msg));
        }
    }

    public static void LOGE(String tag, String msg, Throwable tr) {
        if (LOGGING_ENABLED) {
            Log.e(tag(tag), msg(msg), tr);
        }
    }

    public static void LOGD(String msg) {
        if (LOGGING_ENABLED) {
            Log.d(TAG, msg(msg));
        }
    }

    public static void LOGI(String tag, String msg) {
        if (LOGGING_ENABLED) {
            Log.i(tag(tag), msg(msg));
        }
    }

    public static void LOGW(String msg) {
        if (LOGGING_ENABLED) {
            Log.w(TAG, msg(msg));
        }
    }

    /**
     * A new file per call in the app's files dir, "crash/crash_yyyyMMdd_HHmmss.log"; null without a
     * context.
     */
    public static PrintStream getErrorPrintStream(Context context) throws FileNotFoundException {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), ERROR_DIR);
        // A directory that cannot be created is reported as a FileNotFoundException naming its
        // path.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException(dir.getAbsolutePath());
        }
        // File names change only once per second. Two calls within the same second get the same
        // name, and because the stream opens in append mode, the second call adds to that file.
        // Locale.US keeps the digits ASCII.
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
        return new PrintStream(new FileOutputStream(new File(dir, name), true));
    }
}
