package cn.ac.alvario.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain string values in the app's own preferences file.
 */
public class SPHelper {
    private static final String SP_NAME = "sp_helper";

    private SPHelper() {
    }

    private static SharedPreferences getSP() {
        return AppHolder.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key was never stored.
     */
    public static String getString(String key) {
        return getSP().getString(key, "");
    }

    public static void putString(String key, String value) {
        getSP().edit().putString(key, value).apply();
    }
}
