/*
 * Sends SDK messages to android.util.Log under the tag BTUnionSdk: i logs at info level, and e at
 * error level with the throwable's stack trace.
 */
package com.bridador.sdk.a.union.core.util;

import android.util.Log;

import com.bridador.sdk.a.union.core.common.Constant;

/**
 * Nothing is logged unless Constant.isDebug is true.
 */
public class BTUnionLog {
    private static final String TAG = "BTUnionSdk";

    public static void i(String msg) {
        if (Constant.isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg, Throwable e) {
        if (Constant.isDebug) {
            Log.e(TAG, msg, e);
        }
    }
}
