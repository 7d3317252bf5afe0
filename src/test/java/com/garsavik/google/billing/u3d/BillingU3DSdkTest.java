/*
 * Tests the Unity bridge BillingU3DSdk end to end. init takes a JSON config naming the receiving
 * object and method, and callSDK takes JSON commands with a type and data. Replies to Unity show
 * up in the log under the tag Unity as "Shop.OnBilling: <json>". call() returns only the lines
 * that one command produced after the main looper is idled.
 */
package com.garsavik.google.billing.u3d;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingU3DSdkTest {

    /** The messages this call alone sent to Unity. */
    private static String call(String json) {
        // Counting the existing lines first lets the replies to earlier commands be skipped.
        int seen = ShadowLog.getLogsForTag("Unity").size();
        BillingU3DSdk.callSDK(json);
        // Billing answers are posted to the main looper and only arrive once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        StringBuilder sent = new StringBuilder();
        for (ShadowLog.LogItem item : logs.subList(seen, logs.size())) {
            sent.append(item.msg).append('\n');
        }
        return sent.toString();
    }

    @Test
    public void callsAnswerThroughUnitySendMessage() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingU3DSdk.init("{\"obj_name\":\"Shop\",\"func_name\":\"OnBilling\",\"secret\":\"key\",\"skuType\":\"inapp\"}");
        String details = call("{\"type\":\"query_pid_details\",\"data\":{\"pid\":\"coins_100\",\"ptype\":\"inapp\"}}");
        assertTrue(details, details.startsWith("Shop.OnBilling: ") && details.contains("\"title\":\"100 Coins\"") && details.contains("$0.99"));
        String failed = call("{\"type\":\"query_pid_details\",\"data\":{\"pid\":\"nope\",\"ptype\":\"inapp\"}}");
        assertTrue(failed, failed.contains("\"errorCode\":-400"));
        // Nothing has been bought, so the product reports status false.
        assertTrue(call("{\"type\":\"pid_is_success\",\"data\":{\"pid\":\"coins_100\"}}").contains("{\"status\":false}"));
        assertTrue(call("{\"type\":\"launch_billing\",\"data\":{\"pid\":\"coins_100\",\"ptype\":\"inapp\"}}").contains("unity_launch_billing"));
        assertTrue(call("{\"type\":\"launch_billing\",\"data\":{\"pid\":\"nope\",\"ptype\":\"inapp\"}}").contains("unity_on_purchased_failed"));
        // An unsupported type and an empty command both answer unknownType.
        assertTrue(call("{\"type\":\"refund\",\"data\":{}}").contains("unknownType"));
        assertTrue(call("").contains("unknownType"));
    }
}
