/*
 * Sends debug messages to logcat under TAG. When an activity is held in activityWeakReference and
 * is still alive, it also shows them as long toasts. Nothing is logged or shown unless isDebug is
 * true.
 */
package com.garsavik.google.billing.i.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class LogUtil {

    public static String TAG = "BTBillingLog";
    public static boolean isDebug = false;
    /**
     * Held weakly so a finished activity can still be collected; each call checks get() for null
     * before making a toast.
     */
    public static WeakReference<Activity> activityWeakReference;

    public static void i(String message) {
        if (isDebug) {
            Log.i(TAG, message);
            if(activityWeakReference !=null){
                Activity activity = activityWeakReference.get();
                if(activity != null) {
                    Toast.makeText(activity, TAG+":"+message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void e(String message) {
        if (isDebug) {
            Log.e(TAG, message);
            if(activityWeakReference !=null){
                Activity activity = activityWeakReference.get();
                if(activity != null) {
                    Toast.makeText(activity, TAG+":"+message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public static void e(Throwable throwable) {
        if (isDebug) {
            Log.e(TAG, "exception", throwable);
            if(activityWeakReference !=null){
                Activity activity = activityWeakReference.get();
                if(activity != null) {
                    // The toast shows fixed text rather than the exception; the stack trace goes
                    // only to logcat.
                    Toast.makeText(activity, TAG+": sdk exception", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
