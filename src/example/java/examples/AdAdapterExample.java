/*
 * Drives the mediation adapter through banner, interstitial and rewarded loads as an ad host
 * would, against a local exchange server started in-process. The Constant endpoint and app id are
 * set first, before the adapter or any ad exists, and one extras Bundle is shared by all three
 * loads. Each format follows the same order: load with a Load callback, waitFor until it reports,
 * then use Load.ad. Every host-side callback is a proxy from host() that prints the method called.
 * Once the ads have been used, the exchange's impression and click counts are printed per
 * placement.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bridador.sdk.a.union.adapter.mediation.BTKwaiCustomEvent;
import com.bridador.sdk.a.union.adapter.mediation.unity.BTKwaiUnityExtrasBuilder;
import com.bridador.sdk.a.union.core.common.Constant;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import stubs.server.KwaiExchange;

/**
 * The mediation host's part: loads and shows the adapter's banner, interstitial and rewarded ads
 * from the exchange stand-in, printing each callback the host receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AdAdapterExample {

    @Test
    public void run() throws Exception {
        // The same three placement ids are passed as "parameter" by placement() below and are
        // queried in the tracker report at the end.
        KwaiExchange exchange = new KwaiExchange("banner-home", "inter-level", "reward-coins");
        // The bid endpoint is the exchange's base URL plus "/openrtb".
        Constant.KWAI_OPENRTB_URL = exchange.url() + "/openrtb";
        Constant.KWAI_APP_ID = "example-app";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> unityExtras = new HashMap<>();
        unityExtras.put("kwaibf", "120");
        Bundle extras = new BTKwaiUnityExtrasBuilder().buildExtras(unityExtras);
        // Bundle.getLong returns 0 when the key holds another type, so the printed value shows
        // whether the builder turned the string "120" into a long.
        System.out.println("extras: kwaibf=" + extras.getLong("kwaibf"));

        BTKwaiCustomEvent adapter = new BTKwaiCustomEvent();
        System.out.println("adapter " + adapter.getVersionInfo() + ", sdk " + adapter.getSDKVersionInfo());
        // The initialization callback only logs, and no mediation configurations are passed.
        adapter.initialize(activity, host(InitializationCompleteCallback.class), Collections.emptyList());

        Load<MediationBannerAd, MediationBannerAdCallback> banner = new Load<>(MediationBannerAdCallback.class);
        // The server-parameters Bundle carries the placement id, while the shared extras carry
        // kwaibf.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement("banner-home"), extras), banner);
        // Polls for at most about 10 s; Load.ad stays null unless onSuccess ran.
        waitFor(banner);
        View view = banner.ad.getView();
        System.out.println("banner view: " + view.getClass().getSimpleName() + " " + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        // A lone ACTION_UP at (5, 5) with down and event time 0 is dispatched straight to the
        // banner view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // An activity started from the click is recorded on the application's shadow, and its data
        // string is the URL that was opened.
        System.out.println("click opened: " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial = new Load<>(MediationInterstitialAdCallback.class);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, placement("inter-level"), extras), interstitial);
        waitFor(interstitial);
        interstitial.ad.showAd(activity);
        // Closes the interstitial at once, which goes through IFullScreenAd.close and reports
        // onAdClosed.
        closeButton(activity).performClick();

        Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded = new Load<>(MediationRewardedAdCallback.class);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, placement("reward-coins"), extras), rewarded);
        waitFor(rewarded);
        rewarded.ad.showAd(activity);
        System.out.println("watching the rewarded ad for 25 s");
        // Advances the main looper's clock by 25 s, so the delayed tasks BTRewardAd posts on show
        // run if their delays fit within that time. If the reward delay were longer, the close
        // below would report onRewardFailed instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        closeButton(activity).performClick();

        // Gives tracker requests still in flight time to reach the exchange before the hits are
        // counted.
        Thread.sleep(500);
        // Prints six lines, one per tracker kind and placement.
        for (String kind : new String[]{"imp", "click"}) {
            for (String id : new String[]{"banner-home", "inter-level", "reward-coins"}) {
                System.out.println("tracker " + kind + " " + id + ": " + exchange.hits(kind, id));
            }
        }
        exchange.stop();
    }

    private static Bundle placement(String id) {
        Bundle server = new Bundle();
        server.putString("parameter", id);
        return server;
    }

    /**
     * addContentView appends, so the last child of the content frame is the full-screen ad layout.
     * Its child 1 is the close button, because IFullScreenAd.show adds the render view first and
     * the close button second.
     */
    private static View closeButton(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1);
    }

    @SuppressWarnings("unchecked")
    private static <T> T host(final Class<T> type) {
        // Each call on the proxy is printed and returns null, which suits void callback methods.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // args is null for no-argument methods. When the first argument is a RewardItem, its
            // type is appended to the printed line.
            String arg = args != null && args[0] instanceof RewardItem ? " " + ((RewardItem) args[0]).getType() : "";
            System.out.println("  host <- " + type.getSimpleName() + "." + method.getName() + arg);
            return null;
        });
    }

    /**
     * Each round sleeps 25 ms and then runs pending main-looper work so load callbacks posted
     * there are delivered; 400 rounds caps the wait at about 10 s.
     */
    private static void waitFor(Load<?, ?> load) throws InterruptedException {
        for (int i = 0; i < 400 && !load.done; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects one load's outcome. done is the flag waitFor polls, and ad is set only on success.
     */
    private static class Load<A, C> implements MediationAdLoadCallback<A, C> {
        private final Class<C> type;
        A ad;
        boolean done;

        Load(Class<C> type) {
            this.type = type;
        }

        @Override
        public C onSuccess(A ad) {
            System.out.println("  host <- loaded " + ad.getClass().getSimpleName());
            this.ad = ad;
            done = true;
            // The adapter reports later show, click and close events to the callback returned
            // here, a fresh printing proxy of the matching callback type.
            return host(type);
        }

        @Override
        public void onFailure(AdError adError) {
            System.out.println("  host <- failed " + adError);
            // Set on failure too, so waitFor stops early while ad stays null.
            done = true;
        }
    }
}
