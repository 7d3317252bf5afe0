/*
 * Wraps the Play Billing client: it queries product details, launches purchase and
 * subscription-replacement flows, and acknowledges purchases that arrive either from purchase
 * updates or from explicit or periodic purchase queries. Every billing call goes through
 * executeWithConnect, which runs it at once when connected or queues it until
 * onBillingSetupFinished drains the queue. Product IDs of purchases that pass the state and
 * signature checks are merged into a colon-joined cache entry, mirrored in successPids and loaded
 * at construction. A main-looper handler re-queries purchases on a fixed delay and stops once no
 * product-details fetch has succeeded for over a week.
 */
package com.garsavik.google.billing.i;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.garsavik.google.billing.i.util.CacheUtil;
import com.garsavik.google.billing.i.util.LogUtil;
import com.garsavik.google.billing.i.util.Security;
import com.garsavik.google.billing.service.BillingService;
import com.garsavik.google.billing.service.ProductDetailsListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registered with the billing client as its PurchasesUpdatedListener in the constructor, so
 * results of launchBilling and onPurchaseUpdated arrive in onPurchasesUpdated rather than as
 * return values.
 */
public class BillingServiceImpl implements BillingService, PurchasesUpdatedListener {
    private final BillingClient billingClient;

    /**
     * Main-looper handler driving the periodic purchase query; startAutoQueryPurchases replaces
     * it, and cancelAutoQueryPurchases only clears its queued messages.
     */
    private Handler handler;

    /**
     * Set true only by a setup result of OK and reset by a disconnect; while false,
     * executeWithConnect queues tasks and starts a connection.
     */
    private boolean isConnect = false;

    /**
     * Key passed to Security.verifyPurchase; a purchase whose check returns false is ignored
     * entirely.
     */
    private final String SIGNED_KEY;

    private final OnPurchasedUpdateListener purchasedUpdateListener;

    private final Context context;
    /**
     * Number of handler runs between checks of the last-launch time; with 3, the one-week stop
     * condition is tested on every third poll.
     */
    private final  int defaultQueryCount = 3;
    /**
     * Counts polls since the last check and is reset to 0 when it reaches defaultQueryCount;
     * cancelAutoQueryPurchases leaves it as it is.
     */
    private int queryCount = 0;
    /**
     * In-memory copy of the cached product IDs, replaced whole by saveSuccessInAppProductToCache
     * or by a non-empty updatePidSuccessByLocal.
     */
    private List<String> successPids;
    private final static String SUCCESS_PID_CACHE_KEY = "user_purchased_pids";
    private BillingClientStateListener billingClientStateListener;
    /**
     * Tasks waiting for a successful or DEVELOPER_ERROR setup result; a failed setup leaves them
     * here until a later connection attempt succeeds.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();

    public BillingServiceImpl(Context context, boolean isDebug, String signedKey, OnPurchasedUpdateListener purchasedUpdateListener) {
        this.SIGNED_KEY = signedKey;
        // A static flag, so the debug setting of the most recently built instance applies to all
        // logging.
        LogUtil.isDebug = isDebug;
        this.context = context;
        this.purchasedUpdateListener = purchasedUpdateListener;
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // Loads the cached IDs before any purchase query, so inAppPidIsSuccessByLocal can answer
        // offline from the first call.
        successPids = getSuccessInAppProductForCache();
        LogUtil.i("init success:" + successPids);
    }

    @Override
    public void queryProductDetails(final List<String> pids, final String productType, final ProductDetailsListener productDetailsListener) {
        // The query runs once the client is connected; the listener is called from the billing
        // response, never synchronously from this method.
        executeWithConnect(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("querySkuDetailsAsync start run");
                List<QueryProductDetailsParams.Product> list = new ArrayList<>();
                // All IDs share the one productType, so in-app and subscription products need
                // separate calls.
                for (String pid : pids) {
                    list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(pid).setProductType(productType).build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(list)
                                .build();

                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetails) {
                                // A null result is reported as code -401, any other non-OK result
                                // passes its own response code to failed.
                                if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    LogUtil.i("querySkuDetailsAsync failed:" + (result == null? "null" : result.toString()));
                                    productDetailsListener.failed(result == null ? -401 : result.getResponseCode(),"get product details failed");
                                    return;
                                }
                                LogUtil.i("queryProductDetailsAsync success");
                                // A successful response with no details, for example when none of
                                // the IDs exist for that type, is reported as failure -400.
                                if (productDetails != null && !productDetails.isEmpty()) {
                                    LogUtil.i("querySkuDetailsAsync -> productDetails:" + productDetails);
                                    productDetailsListener.onSuccess(productDetails);
                                } else {
                                    LogUtil.i("queryProductDetailsAsync success but skudetails is null");
                                    productDetailsListener.failed(-400, "productDetails is null");
                                }
                            }
                        }
                );

            }
        });

    }

    @Override
    public void launchBilling(final Activity activity, final ProductDetails productDetail, final String offerToken) {
        LogUtil.i("launchBilling start");
        if (activity == null) {
            LogUtil.i("launchBilling start error -> activity is null");
            return;
        }

        executeWithConnect(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.ProductDetailsParams productDetailsParams;
                // An empty or null offer token builds params without one, which suits one-time
                // products; a subscription normally needs an offer token from its ProductDetails.
                if (TextUtils.isEmpty(offerToken)) {
                    productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetail)
                            .build();
                } else {
                    productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetail)
                            .setOfferToken(offerToken)
                            .build();
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(productDetailsParams);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The returned result only reports whether the flow could be shown; the purchase
                // outcome comes later through onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                LogUtil.i("launchBilling result:" + ((result == null ? "null" : result.toString())));


            }
        });

    }


    @Override
    public void onPurchaseUpdated(final Activity activity, final ProductDetails productDetail, final String offerToken, final String oldPurchaseToken) {
        LogUtil.i("onPurchaseUpdated start");
        if (activity == null) {
            LogUtil.i("onPurchaseUpdated start error -> activity is null");
            return;
        }

        executeWithConnect(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.ProductDetailsParams productDetailsParams;
                productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetail)
                        .setOfferToken(offerToken)
                        .build();
                // Replaces the subscription identified by oldPurchaseToken. The offer token is
                // always set here, so it must belong to the new product's offer.
                BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).setReplaceProrationMode(5).build();
                // Only the one new product is passed; together with SubscriptionUpdateParams this
                // asks the billing flow to change the existing subscription instead of adding a
                // second one.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(productDetailsParams);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setSubscriptionUpdateParams(subscriptionUpdateParams).build();

                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                LogUtil.i("onPurchaseUpdated result:" + ((result == null ? "null" : result.toString())));


            }
        });

    }

    @Override
    public void queryProductDetailsAsync(final Activity activity, final String pid, final String skuType) {
        LogUtil.i("querySkuDetailsAsync start");
        if (activity == null) {
            LogUtil.i("querySkuDetailsAsync start error -> activity is null");
            return;
        }

        // A weak reference keeps the asynchronous callback from holding the activity; if it has
        // been collected by the time of failure, no toast is shown.
        final WeakReference<Activity> activityWeakReference = new WeakReference<Activity>(activity);

        queryProductDetails(Collections.singletonList(pid), skuType, new ProductDetailsListener() {
            @Override
            public void onSuccess(List<ProductDetails> productDetails) {
                // Details are handed to the listener instead of starting a billing flow here; the
                // caller is expected to call launchBilling with them.
                if (purchasedUpdateListener != null) {
                    purchasedUpdateListener.onProductDetails(productDetails);
                }
                // Records the time of a successful details fetch; the auto-query handler reads it
                // to decide whether polling should stop.
                saveLastLaunchBillingTime();
            }

            @Override
            public void failed(int errorCode, String msg) {
                LogUtil.i("queryProductDetailsAsync faild:" + errorCode + ":" + msg);
                Activity mAct = activityWeakReference.get();
                if (mAct != null) {
                    Toast.makeText(mAct, "Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public List<String> inAppPidIsSuccessByLocal() {
        LogUtil.i("inAppPidIsSuccessByLocal: " + null);
        // Returns the list object held in successPids itself, so it reflects later replacements
        // only if the caller asks again.
        return successPids;
    }

    @Override
    public void updatePidSuccessByLocal(List<String> updatePids) {
        // A non-empty list overwrites the cache outright, for example ["a","b"] stores "a:b",
        // rather than merging as saveSuccessInAppProductToCache does.
        if (updatePids != null && updatePids.size() > 0) {
            String join = TextUtils.join(":", updatePids);
            CacheUtil.saveCache(context, SUCCESS_PID_CACHE_KEY, join);
            LogUtil.e("updatePidSuccessByLocal save successs");
            successPids = updatePids;
            return;
        }
        LogUtil.e("updatePidSuccessByLocal list null");

        // A null or empty list stores an empty string, which getSuccessInAppProductForCache reads
        // back as an empty list.
        CacheUtil.saveCache(context,SUCCESS_PID_CACHE_KEY, "");
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every purchase in an OK update, pending ones included, goes through
        // acknowledgePurchaseAsync, which itself skips anything not in the PURCHASED state.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            LogUtil.i("onPurchasesUpdated:" + billingResult);
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    acknowledgePurchaseAsync(purchase);
                }
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            LogUtil.i("onPurchasesUpdated user canceled");
            if (purchasedUpdateListener != null) {
                purchasedUpdateListener.onCancel();
            }
        } else {
            // Any other response code, such as an error or an already-owned item, is only logged
            // and the listener hears nothing.
            LogUtil.i("onPurchasesUpdated:" + billingResult);
        }
    }

    @Override
    public void startAutoQueryPurchases(final int delaySecond, final String skuType) {
        LogUtil.i("startAutoQueryPurchases");
        // Dropping queued messages of the old handler keeps two polling loops from running at once
        // when this is called again.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Queries once directly; the immediate message at the end then triggers a second query
        // straight away as the first poll.
        queryPurchases(skuType);

        // The message value is never read; every message simply means run one poll and schedule
        // the next.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LogUtil.i("startAutoQueryPurchases: start~~~");

                queryPurchases(skuType);
                queryCount ++;
                LogUtil.i("queryCount:" + queryCount);
                // Example with delaySecond 60: polls at 0, 60 and 120 seconds, then the third run
                // checks the last-launch time and either stops or resets the count and continues.
                if (queryCount >= defaultQueryCount) {
                    queryCount = 0;
                    // A missing or unparsable time yields 0, so the difference is always larger
                    // than a week and polling stops at the first check.
                    long lastTime = getLastLaunchBillingTime();
                    // 停止查询条件: 一周内无发起订阅的行为
                    if (System.currentTimeMillis() - lastTime > 1000 * 60 * 60 * 24 * 7L) {
                        LogUtil.i("auto query stop because user not launch billing");
                        return;
                    }
                }
                // The null check covers a handler set to null by a later startAutoQueryPurchases;
                // clearing first leaves at most one pending message.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessageDelayed(88888, delaySecond * 1000);
                }
            }
        };

        handler.sendEmptyMessage(88888);
    }

    @Override
    public void cancelAutoQueryPurchases() {
        // The handler object is kept, so a later poll only resumes through a new
        // startAutoQueryPurchases call.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void queryPurchases(final String skuType) {
        executeWithConnect(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("queryPurchases start!!!" + skuType);
                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(),
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                LogUtil.i("queryPurchases res:" + billingResult.toString());
                                // Non-OK results are dropped without notifying the listener; the
                                // next poll simply tries again.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    return;
                                }

                                // An empty result is passed to the listener as queryPurchasesAsync
                                // with the type, letting the caller treat it as owning nothing of
                                // that type.
                                if (list == null || list.size() == 0) {
                                    purchasedUpdateListener.queryPurchasesAsync(skuType);
                                } else {
                                    // Already acknowledged purchases are reported as successes
                                    // without a network call, so each poll re-announces every
                                    // owned purchase.
                                    for (Purchase purchase : list) {
                                        acknowledgePurchaseAsync(purchase);
                                    }
                                }

                            }
                        });
            }
        });

    }

    @Override
    public void cancelSubscribe(Activity activity, String url) {
        // Opens the given URL with whatever app handles ACTION_VIEW; no billing call is made.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    private void acknowledgePurchaseAsync(final Purchase purchase) {
        LogUtil.i("acknowledgePurchaseAsync");
        // Pending or unspecified purchases stop here; they will come back through a later update
        // or query once their state becomes PURCHASED.
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            LogUtil.e("acknowledgePurchaseAsync purchase status failed");
            return;
        }

        String purchaseJson = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        boolean signVerify = Security.verifyPurchase(SIGNED_KEY, purchaseJson, signature);
        if (!signVerify) {
            LogUtil.e("sign verify error");
            return;
        }

        // Product IDs are cached after the signature check but before acknowledgment, so they stay
        // recorded even if the acknowledge call later fails.
        saveSuccessInAppProductToCache(purchase.getProducts());

        final String purchaseToken = purchase.getPurchaseToken();

        if (purchase.isAcknowledged()) {
            LogUtil.i("purchase isAcknowledged ");
            if (purchasedUpdateListener != null) {
                purchasedUpdateListener.onAcknowledgePurchaseSuccess(purchase);
            }
            return;
        }

        // The token is captured in a final local so the queued task still has it if it runs after
        // a later connection.
        executeWithConnect(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                LogUtil.i("acknowledgePurchaseAsync start request~~~");
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        LogUtil.i("onAcknowledgePurchaseResponse:" + billingResult + ":" + purchaseToken);
                        // A failed acknowledgment is reported through onCancel, the same callback
                        // as a user cancellation.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            LogUtil.i("商品的支付失败~~~");
                            if (purchasedUpdateListener != null) {
                                purchasedUpdateListener.onCancel();
                            }
                            return;
                        }

                        LogUtil.i("purchase acknowledged success");

                        if (purchasedUpdateListener != null) {
                            purchasedUpdateListener.onAcknowledgePurchaseSuccess(purchase);
                        }
                    }
                });
            }
        });

    }

    private void executeWithConnect(final Runnable runnable) {
        LogUtil.i("executeWithConnect:" + isConnect);
        // When connected the task runs synchronously on the calling thread, so callers cannot
        // assume it is deferred.
        if (isConnect) {
            if (runnable != null) {
                LogUtil.i("executeWithConnect ready run~~~");
                runnable.run();
            }
            return;
        }

        // Every task asked for before the connection is up waits for it. The state listener is
        // built once and then reused, including by the reconnect in onBillingServiceDisconnected.
        if (runnable != null) {
            pendingTasks.add(runnable);
        }
        // Each call made while disconnected calls startConnection again, so several quick calls
        // can start several connection attempts that share this listener.
        if (billingClientStateListener == null) {
            billingClientStateListener = new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    isConnect = false;
                    LogUtil.i("onBillingServiceDisconnected");
                    // Reconnects after 5,000 ms on the main looper; tasks queued in the meantime
                    // run when that setup finishes.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i("onBillingServiceDisconnected ready run~~~");
                            try {
                                if (billingClient != null) {
                                    billingClient.startConnection(billingClientStateListener);
                                }
                            } catch (Exception e) {
                                LogUtil.e("onBillingServiceDisconnected error:" + e.getMessage());
                            }

                        }
                    }, 5 * 1000);

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    LogUtil.i("onBillingSetupFinished:" + billingResult.toString());
                    // DEVELOPER_ERROR still drains the queue but leaves isConnect false, so each
                    // drained task reaches the billing client without the queue and later calls
                    // keep reconnecting.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                        LogUtil.e("onBillingSetupFinished error" + billingResult);
                        return;
                    }


                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        isConnect = true;
                    }


                    // Copying before clearing lets tasks that call executeWithConnect while still
                    // disconnected append to pendingTasks without breaking this loop.
                    List<Runnable> tasks = new ArrayList<>(pendingTasks);
                    pendingTasks.clear();
                    for (Runnable task : tasks) {
                        LogUtil.i("onBillingSetupFinished ready run~~~");
                        task.run();
                    }

                }
            };
        }


        // The listener's own setup callback, not this method, runs the queued task.
        billingClient.startConnection(billingClientStateListener);
    }

    private List<String> getSuccessInAppProductForCache() {
        List<String> list = new ArrayList<>();
        String string = CacheUtil.getCache(context, SUCCESS_PID_CACHE_KEY);
        if (TextUtils.isEmpty(string)) {
            LogUtil.e("getSuccessInAppProductForCache null");
            return list;
        }
        // Splits on the separator used when saving, for example "a:b" becomes ["a","b"].
        String[] split = string.split(":");
        if (split == null || split.length < 1) {
            LogUtil.e("getSuccessInAppProductForCache list empty");
            return list;
        }
        list.addAll(Arrays.asList(split));

        LogUtil.e("getSuccessInAppProductForCache list:" + list);
        return list;
    }

    private void saveSuccessInAppProductToCache(List<String> skus) {
        if (skus == null || skus.isEmpty()) {
            LogUtil.e("saveSuccessInAppProductToCache list skus null");
            return;
        }
        // Merges into the cached list in order without duplicates: cache "a:b" with skus ["b","c"]
        // stores "a:b:c".
        List<String> oldList = getSuccessInAppProductForCache();
        for (String sku : skus) {
            if (!oldList.contains(sku)) {
                oldList.add(sku);
            }
        }
        String join = TextUtils.join(":", oldList);
        CacheUtil.saveCache(context, SUCCESS_PID_CACHE_KEY, join);
        LogUtil.e("saveSuccessInAppProductToCache save successs");

        successPids = oldList;
    }

    private void saveLastLaunchBillingTime() {
        // Stored as a decimal string of epoch milliseconds, read back by getLastLaunchBillingTime.
        CacheUtil.saveCache(context, "bt_last_launch_billing_time", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns 0 for a missing or non-numeric value, which the auto-query treats as a launch too
     * old to keep polling.
     */
    private long getLastLaunchBillingTime() {
        String cache = CacheUtil.getCache(context, "bt_last_launch_billing_time");
        if (TextUtils.isEmpty(cache)) {
            return 0;
        }
        try {
            return Long.parseLong(cache);
        } catch (Exception e) {
            return 0;
        }
    }
}
