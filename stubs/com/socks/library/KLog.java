/*
 * Stand-in for KLog (com.socks.library), a logging helper no registry serves: info messages go to
 * logcat.
 */
package com.socks.library;

import android.util.Log;

public class KLog {
    private static final String TAG = "KLog";

    private KLog() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg == null ? "null" : msg);
    }
}
