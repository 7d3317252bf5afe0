/*
 * Stand-in for Unity's player, the host of the Unity bridge. It only logs, under the tag "Unity",
 * what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String func, String msg) {
        Log.i("Unity", obj + "." + func + ": " + msg);
    }
}
