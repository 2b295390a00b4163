package cn.ac.alvario.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类: cache directories and small file helpers.
 */
public class FileTool {
    private static final String AUDIO_CACHE_DIR = "audio";
    private static final String IMAGE_CACHE_DIR = "images";

    private FileTool() {
    }

    /**
     * Closes each non-null item, ignoring failures.
     */
    public static void closeIO(Closeable... closeables) {
        for (Closeable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The app's external cache directory when storage is mounted, else its internal cache directory.
     */
    public static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getIndividualAudioCacheDirectory(Context context) {
        return getIndividualCacheDirectory(context, AUDIO_CACHE_DIR);
    }

    public static File getIndividualImageCacheDirectory(Context context) {
        return getIndividualCacheDirectory(context, IMAGE_CACHE_DIR);
    }

    private static File getIndividualCacheDirectory(Context context, String name) {
        File individualDir = new File(getCacheDirectory(context), name);
        individualDir.mkdirs();
        return individualDir;
    }

    /**
     * cacheDir under the external storage root when it is mounted and may be written, so the user
     * finds the files; otherwise under the app's own cache directory.
     */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDir);
            if (!appCacheDir.exists() && !appCacheDir.mkdirs()) {
                appCacheDir = null;
            }
        }
        if (appCacheDir == null) {
            appCacheDir = new File(context.getCacheDir(), cacheDir);
            if (!appCacheDir.exists()) {
                appCacheDir.mkdirs();
            }
        }
        return appCacheDir;
    }

    /**
     * The part after the last dot of the file name, "" when there is none.
     */
    public static String getFileExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * Copies the file at src to dest, replacing it.
     */
    public static void copyFile(String src, String dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            closeIO(in, out);
        }
    }
}
