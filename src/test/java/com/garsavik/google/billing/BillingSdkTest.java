/*
 * Robolectric tests that drive BillingService, built by BillingServiceBuilder in debug mode with a
 * Base64 RSA public key, against the billing stubs. The stubs post every answer to the main
 * looper, so each step idles that looper before it asserts. One shared listener turns each
 * callback into a string in events, and assertions compare that list in order. purchase() signs
 * purchase JSON with the matching private key so that the service's signature check can pass.
 * setUp clears the static ownedPurchases list because it would otherwise carry owned purchases
 * from one test into the next.
 */
package com.garsavik.google.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.garsavik.google.billing.i.util.CacheUtil;
import com.garsavik.google.billing.service.BillingService;
import com.garsavik.google.billing.service.BillingServiceBuilder;
import com.garsavik.google.billing.service.ProductDetailsListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingSdkTest {
    /**
     * Created by the first setUp that finds it null. purchase() signs with its private half, and
     * build() gives the Base64 public half to every service, so signatures made here verify there.
     */
    private static KeyPair keys;
    /**
     * Filled only by the listener below, with one string per callback in call order.
     */
    private final List<String> events = new ArrayList<>();
    private Context context;
    private Activity activity;
    private BillingService service;

    private final BillingService.OnPurchasedUpdateListener listener = new BillingService.OnPurchasedUpdateListener() {
        @Override
        public void onAcknowledgePurchaseSuccess(Purchase purchase) {
            events.add("ack " + purchase.getProducts());
        }

        @Override
        public void onProductDetails(List<ProductDetails> productDetails) {
            events.add("details " + productDetails.get(0).getTitle());
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void queryPurchasesAsync(String productType) {
            // Tests expect this callback, recorded as "none <type>", when a purchase query finds
            // nothing owned of that type.
            events.add("none " + productType);
        }
    };

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        // ownedPurchases is static, so without this a purchase added by one test would still be
        // owned in the next.
        BillingClient.ownedPurchases.clear();
        context = RuntimeEnvironment.getApplication();
        // An activity is needed for the calls that launch billing, show toasts or start intents.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = build();
    }

    private BillingService build() {
        return new BillingServiceBuilder(context, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP))
                .withDebugMode(true).withListener(listener).build();
    }

    private static Purchase purchase(String token, String... ids) throws Exception {
        // For ids ("a", "b") the join gives "productIds":["a","b"]. The stub Purchase reads
        // purchaseState 0 as PURCHASED, and with no acknowledged field the purchase starts
        // unacknowledged.
        String json = "{\"purchaseToken\":\"" + token + "\",\"purchaseState\":0,\"productIds\":[\"" + String.join("\",\"", ids) + "\"]}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // The signature covers these exact JSON bytes, so any later edit of the JSON, as in the
        // tampered purchase below, breaks verification.
        signature.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    private static void idle() {
        // Runs every task posted to the main looper. The stub client answers there, so without
        // this no callback would have fired yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects one "<id> <price>" line per product found, or "failed <code>". It reads the
     * one-time offer, which the stub gives only for inapp products, so a subs product found here
     * would make getFormattedPrice fail on null.
     */
    private List<String> details(List<String> ids, String type) {
        final List<String> result = new ArrayList<>();
        service.queryProductDetails(ids, type, new ProductDetailsListener() {
            @Override
            public void onSuccess(List<ProductDetails> productDetails) {
                for (ProductDetails details : productDetails) {
                    result.add(details.getProductId() + " " + details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
            }

            @Override
            public void failed(int code, String msg) {
                result.add("failed " + code);
            }
        });
        idle();
        return result;
    }

    @Test
    public void setUpThroughBillingSdkLoadsStoredIds() {
        // Ids stored through one service are read back through the service that BillingSdk.init
        // builds, so the stored list outlives the instance.
        service.updatePidSuccessByLocal(Arrays.asList("remove_ads", "coins_100"));
        BillingSdk.init(context, false, "key", listener);
        assertEquals(Arrays.asList("remove_ads", "coins_100"), BillingSdk.getBillingService().inAppPidIsSuccessByLocal());
    }

    @Test
    public void queryProductDetailsAnswersFromCatalog() {
        // Found products come back in request order, and an unknown id is dropped. vip_monthly is
        // a subs item, so an inapp query finds nothing and the service reports code -400.
        assertEquals(Arrays.asList("coins_100 $0.99", "remove_ads $2.99"), details(Arrays.asList("coins_100", "remove_ads", "unknown"), "inapp"));
        assertEquals(Collections.singletonList("failed -400"), details(Collections.singletonList("vip_monthly"), "inapp"));
    }

    @Test
    public void queryProductDetailsAsyncTellsListenerOrToasts() {
        // A found product reaches the listener's onProductDetails; an unknown one shows a toast
        // instead.
        service.queryProductDetailsAsync(activity, "vip_monthly", "subs");
        idle();
        assertEquals(Collections.singletonList("details VIP Monthly"), events);
        service.queryProductDetailsAsync(activity, "unknown", "subs");
        idle();
        assertEquals("Please try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchAndReplaceAnswerUnpaid() throws Exception {
        final List<ProductDetails> found = new ArrayList<>();
        service.queryProductDetails(Collections.singletonList("vip_monthly"), "subs", new ProductDetailsListener() {
            @Override
            public void onSuccess(List<ProductDetails> productDetails) {
                found.addAll(productDetails);
            }

            @Override
            public void failed(int code, String msg) {
            }
        });
        idle();
        // The stub answers every launch with USER_CANCELED, which the service passes on as
        // onCancel.
        service.launchBilling(activity, found.get(0), null);
        idle();
        assertEquals(Collections.singletonList("cancel"), events);
        // The replace path, with an offer token and an old purchase token, ends the same way and
        // adds a second cancel.
        service.onPurchaseUpdated(activity, found.get(0), "offer", "old-token");
        idle();
        assertEquals(Arrays.asList("cancel", "cancel"), events);
    }

    @Test
    public void purchaseUpdateChecksSignatureCachesAndAcknowledges() throws Exception {
        Purchase good = purchase("t1", "coins_100");
        // It keeps the same signature over altered JSON, so this purchase fails verification and
        // only the good one is acknowledged.
        Purchase tampered = new Purchase(good.getOriginalJson().replace("coins_100", "remove_ads"), good.getSignature());
        BillingClient.ownedPurchases.add(good);
        BillingClient.ownedPurchases.add(tampered);
        service.updatePidSuccessByLocal(Arrays.asList("a", "coins_100"));
        ((PurchasesUpdatedListener) service)
                .onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Arrays.asList(good, tampered));
        idle();
        assertEquals(Collections.singletonList("ack [coins_100]"), events);
        assertTrue(good.isAcknowledged());
        // A fresh service reads the stored ids. coins_100 was already stored, so the list stays
        // [a, coins_100] with no duplicate.
        assertEquals(Arrays.asList("a", "coins_100"), build().inAppPidIsSuccessByLocal());
    }

    @Test
    public void unknownTokenFailsAcknowledgement() throws Exception {
        ((PurchasesUpdatedListener) service)
                .onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase("t9", "coins_100")));
        idle();
        assertEquals(Collections.singletonList("cancel"), events);
    }

    @Test
    public void queryPurchasesAcknowledgesOwnedOrReportsNone() throws Exception {
        service.queryPurchases("inapp");
        idle();
        assertEquals(Collections.singletonList("none inapp"), events);
        BillingClient.ownedPurchases.add(purchase("t2", "remove_ads"));
        service.queryPurchases("inapp");
        idle();
        assertEquals(Arrays.asList("none inapp", "ack [remove_ads]"), events);
        // Acknowledging an owned purchase also stores its product id locally.
        assertEquals(Collections.singletonList("remove_ads"), service.inAppPidIsSuccessByLocal());
    }

    @Test
    public void everyCallBeforeConnectionRunsOnce() {
        // Both calls come before the posted setup answer, and each must run exactly once after it,
        // giving one event per call.
        service.queryPurchases("inapp");
        service.queryPurchases("subs");
        idle();
        assertEquals(Arrays.asList("none inapp", "none subs"), events);
    }

    @Test
    public void pollingStopsAfterAWeekWithoutLaunch() {
        service.startAutoQueryPurchases(10, "inapp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // At a 10-second interval, 100 seconds would allow about 10 polls. Only 4 events mean
        // polling stops early when no product details were queried beforehand.
        assertEquals(4, events.size());
    }

    @Test
    public void pollingGoesOnAfterRecentLaunchUntilCancelled() {
        service.queryProductDetailsAsync(activity, "coins_100", "inapp");
        idle();
        events.clear();
        // The product-details query above counts as a recent launch, so polling continues: 7
        // events in 55 seconds, and none after cancelAutoQueryPurchases.
        service.startAutoQueryPurchases(10, "inapp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertEquals(7, events.size());
        service.cancelAutoQueryPurchases();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(7, events.size());
    }

    @Test
    public void cacheRoundTripsValuesOfEveryLength() {
        // Lengths 1 to 40 of the sample string, each saved and read 30 times under the same key,
        // must round-trip unchanged.
        for (int length = 1; length <= 40; length++) {
            String value = "user_pid1234567890abcdefghijklmnopqrstuvwxyz".substring(0, length);
            for (int i = 0; i < 30; i++) {
                CacheUtil.saveCache(context, "k", value);
                assertEquals(value, CacheUtil.getCache(context, "k"));
            }
        }
    }

    @Test
    public void cancelSubscribeOpensUrl() {
        service.cancelSubscribe(activity, "https://play.example/subs?sku=vip_monthly");
        // cancelSubscribe must start an ACTION_VIEW intent whose data is the given URL, unchanged.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.example/subs?sku=vip_monthly", intent.getDataString());
    }
}
