/*
 * Shows toasts from either a string or a string resource ID. Every overload ends in
 * showToast(String, int), which wraps the Toast creation in a Runnable passed to
 * AppHolder.postInUIThread instead of building it on the caller's thread.
 */
package cn.ac.alvario.utils;

import android.widget.Toast;

/**
 * toast工具类
 *
 * @hide
 */

public class ToastUtil {
    private ToastUtil() {
    }

    public static void toastShort(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    public static void toastShort(int msg) {
        // The resource ID is resolved to text on the calling thread, before anything is posted.
        showToast(AppHolder.getContext().getResources().getString(msg), Toast.LENGTH_SHORT);
    }

    public static void toastLong(String msg) {
        showToast(msg, Toast.LENGTH_LONG);
    }

    public static void toastLong(int msg) {
        showToast(AppHolder.getContext().getResources().getString(msg), Toast.LENGTH_LONG);
    }

    public static void showToast(int msg) {
        showToast(AppHolder.getContext().getResources().getString(msg));
    }

    public static void showToast(String msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Toast
     *
     * @param msg      内容
     * @param duration 时长
     */
    public static void showToast(final String msg, final int duration) {
        // msg and duration are final so the anonymous Runnable can capture them.
        AppHolder.postInUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppHolder.getContext(), msg, duration).show();
            }
        });

    }
}
