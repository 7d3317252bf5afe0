/*
 * Builds and creates the directory that holds the configuration file. getBasePath picks the
 * external Downloads files directory when storage is mounted, otherwise the internal files
 * directory, and caches that choice for the process. getResourcePath then appends the package name
 * as a subdirectory, creating each level on the way.
 */
package com.bridador.sdk.a.cfg.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {
    private static String basePath;

    public static void createPath(String path) {
        File createFile = new File(path);
        if (!createFile.exists()) {
            createFile.mkdirs();
        }
    }

    // 判读手机是否有sdcard
    public static boolean hasSdcard() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Once set, the cached basePath is reused even if the storage state changes later. mkdirs
     * still runs on each call, so a deleted directory is recreated.
     */
    public static String getBasePath(Context application) {
        if (basePath != null) {
            createPath(basePath);
            return basePath;
        }
        if (hasSdcard()) {
            basePath = getAppExternalFileDir(application) + "/";
        } else {
            basePath = getAppFileDir(application) + "/";
        }
        createPath(basePath);
        return basePath;
    }

    public static File getAppFileDir(Context application) {
        return application.getFilesDir();
    }


    public static File getAppExternalFileDir(Context application) {
        return application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    public static String getResourcePath(Context application) {
        // For example, base "/ext/Download/" plus package "com.x" gives "/ext/Download/com.x".
        String resourcePath = getBasePath(application) + getResourceCacheDir(application);
        createPath(resourcePath);
        return resourcePath;
    }

    private static String getResourceCacheDir(Context application) {
        return application.getPackageName();
    }
}
