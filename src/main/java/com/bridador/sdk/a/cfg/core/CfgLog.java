/*
 * Logging that is active only in debug mode. Each method writes to logcat under one tag and, once
 * a context is set, also shows the message as a short toast. With debugMode false, every call does
 * nothing.
 */
package com.bridador.sdk.a.cfg.core;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class CfgLog {
    public static boolean debugMode = false;
    private static final String TAG = "BridaDorSdk";
    public static Context context = null;

    public static void i(String msg) {
        if (debugMode) {
            Log.i(TAG, msg);
            if (context != null) {
                toast(msg);
            }
        }
    }


    public static void e(String msg) {
        if (debugMode) {
            Log.e(TAG, msg);
            if (context != null) {
                toast(msg);
            }
        }
    }

    public static void exception(String msg, Throwable e) {
        if (debugMode) {
            Log.e(TAG, msg, e);
            if (context != null) {
                toast(msg);
            }
        }
    }

    /**
     * Any failure to show the toast is swallowed, so logging never throws an exception to its
     * callers.
     */
    private static void toast(String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

}
