/*
 * Plays the Unity side of the billing bridge: sets the current activity, initializes BillingU3DSdk
 * with a JSON config naming the receiving object and method, then sends four JSON requests. After
 * each request, call() runs the main looper and prints only the log entries tagged "Unity" that
 * appeared during that call. Those entries are how UnityPlayer's outgoing messages show up here.
 * The requests query a product's details, check whether it is owned, launch a purchase and send
 * the type "gift_card".
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garsavik.google.billing.u3d.BillingU3DSdk;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part: starts the bridge and calls it, printing each message Unity receives through the
 * UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeExample {

    @Test
    public void run() {
        // Set before init so the bridge can reach an activity when it starts.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingU3DSdk.init("{\"obj_name\":\"Shop\",\"func_name\":\"OnBilling\",\"secret\":\"key\",\"skuType\":\"inapp\",\"debug_mode\":false}");
        call("{\"type\":\"query_pid_details\",\"data\":{\"pid\":\"coins_100\",\"ptype\":\"inapp\"}}");
        call("{\"type\":\"pid_is_success\",\"data\":{\"pid\":\"coins_100\"}}");
        call("{\"type\":\"launch_billing\",\"data\":{\"pid\":\"remove_ads\",\"ptype\":\"inapp\"}}");
        call("{\"type\":\"gift_card\",\"data\":{}}");
    }

    private static void call(String json) {
        System.out.println("callSDK " + json);
        // Counts the "Unity" log entries already present, so only those added by this call are
        // printed.
        int seen = ShadowLog.getLogsForTag("Unity").size();
        BillingU3DSdk.callSDK(json);
        shadowOf(Looper.getMainLooper()).idle();
        // The range from the earlier count to the current size holds just this call's messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(seen, ShadowLog.getLogsForTag("Unity").size())) {
            System.out.println("  UnitySendMessage " + item.msg);
        }
    }
}
