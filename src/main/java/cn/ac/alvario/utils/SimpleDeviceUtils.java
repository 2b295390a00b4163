/*
 * Classifies the vendor system by reading system properties through reflection on
 * android.os.SystemProperties. A non-empty MIUI version name is checked first and wins; failing
 * that, either of two EMUI keys means EMUI; anything else is reported as other.
 */
package cn.ac.alvario.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells the vendor system the device runs, from its system properties.
 */
public class SimpleDeviceUtils {
    public enum SystemType {
        SYS_MIUI, SYS_EMUI, SYS_OTHER
    }

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
    private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";

    private SimpleDeviceUtils() {
    }

    public static SystemType getSystemType() {
        if (!TextUtils.isEmpty(getProp(KEY_MIUI_VERSION_NAME))) {
            return SystemType.SYS_MIUI;
        }
        // Either EMUI key being non-empty is enough, and the second key is read only when the
        // first one is empty.
        if (!TextUtils.isEmpty(getProp(KEY_EMUI_VERSION)) || !TextUtils.isEmpty(getProp(KEY_EMUI_API_LEVEL))) {
            return SystemType.SYS_EMUI;
        }
        return SystemType.SYS_OTHER;
    }

    private static String getProp(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }
}
