/*
 * Robolectric tests for BTKwaiCustomEvent against a local KwaiExchange stub set up with banner1,
 * inter1 and reward1; setUp points Constant.KWAI_OPENRTB_URL at it. Host callbacks are dynamic
 * proxies that append each method name to events, so tests can assert the exact callback order.
 * Loads finish on background threads, so waitFor polls while draining the main looper. The tests
 * cover versions, initialization, banner load, impression, image, click and close, load failures,
 * interstitial show and close, reward timing, and the extras builder.
 */
package com.bridador.sdk.a.union.adapter.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.KwaiExchange;

@RunWith(RobolectricTestRunner.class)
public class BTKwaiCustomEventTest {
    /**
     * Shared by every proxy from host(). JUnit makes a new instance for each test, so each test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final BTKwaiCustomEvent adapter = new BTKwaiCustomEvent();
    private KwaiExchange exchange;
    private Activity activity;
    private Bundle extras;

    @Before
    public void setUp() throws Exception {
        exchange = new KwaiExchange("banner1", "inter1", "reward1");
        // A static field, replaced in each setUp with the new stub's URL so that loaders post
        // there.
        Constant.KWAI_OPENRTB_URL = exchange.url() + "/openrtb";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> unity = new HashMap<>();
        unity.put("kwaibf", "50");
        // kwaibf "50" becomes a long 50 in these extras, as the last test checks; most loads use
        // them.
        extras = new BTKwaiUnityExtrasBuilder().buildExtras(unity);
    }

    @After
    public void tearDown() {
        exchange.stop();
    }

    /** A host callback of the given type that records each call it gets. */
    @SuppressWarnings("unchecked")
    private <T> T host(Class<T> type) {
        // Every call returns null, which suits only void methods; a method with a primitive result
        // would throw when called through this proxy.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            events.add(method.getName());
            return null;
        });
    }

    /**
     * Records whichever of ad or error arrives. onSuccess returns a recording proxy of type C, so
     * the adapter's later reports land in events.
     */
    private class Load<A, C> implements MediationAdLoadCallback<A, C> {
        private final Class<C> type;
        A ad;
        AdError error;

        Load(Class<C> type) {
            this.type = type;
        }

        @Override
        public C onSuccess(A ad) {
            this.ad = ad;
            return host(type);
        }

        @Override
        public void onFailure(AdError adError) {
            error = adError;
        }
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 s. Each round drains the main looper so that results
        // posted there are delivered, and the final assertion fails the test on a timeout.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private Bundle placement(String id) {
        Bundle server = new Bundle();
        // The placement id travels under the key "parameter".
        server.putString("parameter", id);
        return server;
    }

    private Load<MediationBannerAd, MediationBannerAdCallback> banner(String id, Bundle extras) throws Exception {
        final Load<MediationBannerAd, MediationBannerAdCallback> load = new Load<>(MediationBannerAdCallback.class);
        adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, placement(id), extras), load);
        // Waits for success or failure, so failing loads return too.
        waitFor(() -> load.ad != null || load.error != null);
        return load;
    }

    @Test
    public void adapterTellsVersionsAndInitializes() {
        assertEquals("1.0.0", adapter.getVersionInfo().toString());
        assertEquals("1.0.0", adapter.getSDKVersionInfo().toString());
        adapter.initialize(activity, host(InitializationCompleteCallback.class), Collections.emptyList());
        // initialize reports success once, and before it returns, since events is read right away.
        assertEquals(Collections.singletonList("onInitializationSucceeded"), events);
    }

    @Test
    public void bannerLoadsAndShowsWithImpression() throws Exception {
        View view = banner("banner1", extras).ad.getView();
        // The banner view holds two children and is as wide as the screen in pixels.
        assertTrue(((ViewGroup) view).getChildCount() == 2 && view.getLayoutParams().width == activity.getResources().getDisplayMetrics().widthPixels);
        // The stub counts exactly one impression hit for banner1.
        waitFor(() -> exchange.hits("imp", "banner1") == 1);
        // The image view inside the first child gets a drawable once the background download is
        // posted back.
        waitFor(() -> ((ImageView) ((ViewGroup) ((ViewGroup) view).getChildAt(0)).getChildAt(0)).getDrawable() != null);
        // Showing a banner reports only the impression, with no open or click.
        assertEquals(Collections.singletonList("reportAdImpression"), events);
    }

    @Test
    public void bannerClickOpensUrlAndCloseRemovesIt() throws Exception {
        ViewGroup view = (ViewGroup) banner("banner1", extras).ad.getView();
        // A single ACTION_UP at (5, 5) is enough for the adapter to open the landing page, which
        // Robolectric records as a started activity.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(exchange.url() + "/landing/banner1", intent.getDataString());
        waitFor(() -> exchange.hits("click", "banner1") == 1);
        // The second child closes the banner: the view is emptied, and onAdClosed is the last
        // event.
        view.getChildAt(1).performClick();
        assertEquals(0, view.getChildCount());
        assertEquals("onAdClosed", events.get(events.size() - 1));
        assertTrue(events.contains("reportAdClicked"));
    }

    @Test
    public void badRequestsFailWithCodeThreeAndNoBidFails() throws Exception {
        // Empty extras, a negative kwaibf and an empty placement id each fail with code 3 and no
        // ad.
        assertEquals(3, banner("banner1", new Bundle()).error.getCode());
        Bundle negative = new Bundle();
        negative.putLong("kwaibf", -5);
        assertEquals(3, banner("banner1", negative).error.getCode());
        assertEquals(3, banner("", extras).error.getCode());
        // An unknown placement reaches the stub and gets no bid, also code 3, with the message "no
        // bid".
        AdError noBid = banner("unknown", extras).error;
        assertEquals(3, noBid.getCode());
        assertEquals("no bid", noBid.getMessage());
    }

    @Test
    public void interstitialShowsClicksAndCloses() throws Exception {
        final Load<MediationInterstitialAd, MediationInterstitialAdCallback> load = new Load<>(MediationInterstitialAdCallback.class);
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, placement("inter1"), extras), load);
        waitFor(() -> load.ad != null);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // showAd adds the ad as the last child of the activity's content; child 0 is the creative
        // and child 1 the close control.
        load.ad.showAd(activity);
        ViewGroup ad = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ad.getChildAt(0).performClick();
        // The stub counts the impression and the click once each.
        waitFor(() -> exchange.hits("imp", "inter1") == 1 && exchange.hits("click", "inter1") == 1);
        ad.getChildAt(1).performClick();
        // Closing detaches the ad view from the content.
        assertEquals(null, ad.getParent());
        // The exact order: impression on show, then opened, clicked and closed.
        assertEquals(List.of("reportAdImpression", "onAdOpened", "reportAdClicked", "onAdClosed"), events);
    }

    private MediationRewardedAd reward() throws Exception {
        final Load<MediationRewardedAd, MediationRewardedAdCallback> load = new Load<>(MediationRewardedAdCallback.class);
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, placement("reward1"), extras), load);
        waitFor(() -> load.ad != null);
        return load.ad;
    }

    /** The close button of the ad shown last over the activity. */
    private View closeButton() {
        // Same layout as the interstitial: the last content child, whose second child is the close
        // control.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1);
    }

    @Test
    public void rewardPaysOutAfterItsDuration() throws Exception {
        reward().showAd(activity);
        // Taken right after showAd, so the later idle can stop exactly 1 ms short of 25 s after
        // showing.
        long shown = SystemClock.uptimeMillis();
        View close = closeButton();
        // The close control stays hidden until 5 s have passed.
        assertEquals(View.GONE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());
        // After the first 5 s this idles the remaining 19999 ms: there is no reward at 24999 ms,
        // and the reward comes with the next 1 ms, at 25000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 24999 - SystemClock.uptimeMillis()));
        assertFalse(events.contains("onUserEarnedReward"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(events.contains("onUserEarnedReward"));
        close.performClick();
        // The full order for a watched reward, with onAdClosed only after the close click.
        assertEquals(List.of("onAdOpened", "onVideoStart", "reportAdImpression", "onVideoComplete", "onUserEarnedReward", "onAdClosed"), events);
    }

    @Test
    public void rewardClosedEarlyReportsCloseWithoutReward() throws Exception {
        reward().showAd(activity);
        View close = closeButton();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());
        // Closed at 5 s; the extra 30 s of idling shows that no completion or reward event
        // follows.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("onAdOpened", "onVideoStart", "reportAdImpression", "onAdClosed"), events);
    }

    @Test
    public void unityExtrasKeepOnlyParsableBidFloor() {
        HashMap<String, String> unity = new HashMap<>();
        unity.put("kwaibf", "1.5");
        unity.put("other", "2");
        // "1.5" does not parse as a long and "other" is ignored, so the bundle comes out empty.
        assertTrue(new BTKwaiUnityExtrasBuilder().buildExtras(unity).isEmpty());
        assertEquals(50L, extras.getLong("kwaibf"));
        // getAdapterClass points back to the adapter under test.
        assertEquals(BTKwaiCustomEvent.class, new BTKwaiUnityExtrasBuilder().getAdapterClass());
    }
}
