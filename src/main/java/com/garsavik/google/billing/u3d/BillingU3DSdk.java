/*
 * Bridges a Unity game to the billing service through JSON strings. Unity first calls init with a
 * config naming the receiving GameObject and method; init captures the current Unity activity,
 * starts the SDK and keeps the service in static fields. Later commands arrive through callSDK and
 * run on the UI thread in callSDKProcess. Every reply goes back through callbackUnity as a JSON
 * object built by buildRes. Fetched ProductDetails are cached by product id in productDetailsMap,
 * filled both by detail queries and by the listener, so a launch for a known product skips the
 * lookup.
 */
package com.garsavik.google.billing.u3d;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.garsavik.google.billing.BillingSdk;
import com.garsavik.google.billing.i.util.LogUtil;
import com.garsavik.google.billing.service.BillingService;
import com.garsavik.google.billing.service.ProductDetailsListener;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class BillingU3DSdk {
    /**
     * Set by getActivity during init; callSDK refuses to run while it is null.
     */
    private static Activity UNITY_ACTIVITY;
    private static Context CONTEXT;
    private static BillingService billingService;
    private static String SECRET = "";
    private static String UNITY_OBJECT, UNITY_FUNC;
    /**
     * Keyed by product id; created afresh by each init, which drops earlier entries.
     */
    private static Map<String, ProductDetails> productDetailsMap;
    private static String skuType;
    /**
     * Takes the activity only while none is held. If currentActivity is null,
     * getApplicationContext throws, the error is logged, CONTEXT stays unset and the next call
     * tries again.
     */
    private static Activity getActivity() {
        if (null == UNITY_ACTIVITY) {
            try {
                UNITY_ACTIVITY = UnityPlayer.currentActivity;
                CONTEXT = UNITY_ACTIVITY.getApplicationContext();
            } catch (Exception e) {
                LogUtil.e("init U3D SDK Error");
            }
        }
        return UNITY_ACTIVITY;
    }

    @Deprecated
    public static void init(String msg) {
        try {
            // Only logs; an empty message then fails in the JSONObject constructor and lands in
            // the catch below.
            if (TextUtils.isEmpty(msg)) {
                LogUtil.e("init U3D SDK failed: msg is null");
            }
            JSONObject jsonObject = new JSONObject(msg);
            // optString gives "" and optBoolean gives false for missing keys, so absent fields do
            // not throw.
            UNITY_OBJECT = jsonObject.optString("obj_name");
            UNITY_FUNC = jsonObject.optString("func_name");
            SECRET =  jsonObject.optString("secret");
            skuType =  jsonObject.optString("skuType");
            boolean debugMode =  jsonObject.optBoolean("debug_mode");
            // Must exist before the listener is registered below, because onProductDetails writes
            // into it.
            productDetailsMap = new HashMap<>();
            getActivity();
            BillingSdk.init(CONTEXT,debugMode, SECRET, onPurchasedUpdateListener);
            billingService = BillingSdk.getBillingService();
            // 10 is passed as the seconds argument, with the skuType read from the config.
            billingService.startAutoQueryPurchases(10,skuType);
            LogUtil.e("init U3D SDK Success: obj->"+ UNITY_OBJECT + "  func->" + UNITY_FUNC +"  debugMode->"+ debugMode);
        }catch (Exception e){
            LogUtil.e("init U3D SDK failed: exception"+ e);
        }
    }

    @Deprecated
    public static void callSDK(final String msg) {
        Activity activity = UNITY_ACTIVITY;
        if (null == activity) {
            LogUtil.e("callSdk error activity is null");
            return;
        }
        // Hops to the UI thread. A command sent before init, or after init failed to get the
        // activity, is dropped with only a log and no reply to Unity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callSDKProcess(msg);
            }
        });
    }

    /**
     * Expects {"type": ..., "data": {...}}. An empty message or empty type gets an unknownType
     * reply, while a missing data object throws and is only logged, with no reply.
     */
    public static void callSDKProcess(final String msg) {
        try {
            LogUtil.e("callSdk->" + msg);
            if (TextUtils.isEmpty(msg)) {
                callbackUnity(buildRes("unknownType", null));
                return;
            }
            JSONObject jsonObject = new JSONObject(msg);
            String type = jsonObject.optString("type");
            if (TextUtils.isEmpty(type)) {
                callbackUnity(buildRes("unknownType", null));
                return;
            }

            JSONObject data = jsonObject.getJSONObject("data");
            switch (type) {
                // Listed first, but it runs only when no case label matches.
                default:
                    callbackUnity(buildRes("unknownType", null));
                    break;
                case "launch_billing":// 调用支付
                    final String finalPid = data.optString("pid");
                    final String offerToken = data.optString("offerToken");
                    String ptype = data.optString("ptype");

                    List<String> pidList = billingService.inAppPidIsSuccessByLocal();
                    // This early success reply does not end the case; billing is still launched
                    // below.
                    if( pidList != null && pidList.contains(finalPid)) {
                        JSONArray arr = new JSONArray(pidList);
                        JSONObject pidsObj = new JSONObject();
                        pidsObj.put("pids", arr);
                        callbackUnity(buildRes("unity_on_purchased_success", pidsObj));
                    }
                    ProductDetails productDetails = productDetailsMap.get(finalPid);
                    if (null == productDetails) {

                        // On a cache miss the details are fetched first. Every returned detail is
                        // cached, and billing starts only if the requested pid is among them.
                        billingService.queryProductDetails(Collections.singletonList(finalPid), ptype, new ProductDetailsListener() {
                            @Override
                            public void onSuccess(List<ProductDetails> productDetailsList) {
                                try {
                                    ProductDetails product = null;
                                    for (ProductDetails details : productDetailsList) {
                                        String key = details.getProductId();
                                        productDetailsMap.put(key, details);
                                        if (finalPid.equals(key)) {
                                            product = details;
                                        }
                                    }
                                    if (null == product) {
                                        callbackUnity(buildRes("unity_on_purchased_failed", null));
                                    }else {
                                        billingService.launchBilling(UNITY_ACTIVITY, product, offerToken);
                                        JSONObject launchObject = new JSONObject();
                                        launchObject.put("status", true);
                                        // The reply only means launchBilling was called; it says
                                        // nothing about whether a purchase completed.
                                        callbackUnity(buildRes("unity_launch_billing", launchObject));
                                    }

                                } catch (Exception e) {
                                    try {
                                        callbackUnity(buildRes("unity_on_purchased_failed", null));
                                    } catch (Exception ex) {
                                        LogUtil.e(ex);
                                    }
                                }
                            }

                            @Override
                            public void failed(int code, String msg) {
                                try {
                                    callbackUnity(buildRes("unity_on_purchased_failed", null));
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }
                            }
                        });
                    } else {
                        // Cache hit: billing starts at once with the stored details.
                        billingService.launchBilling(UNITY_ACTIVITY, productDetails, offerToken);
                        JSONObject launchObject = new JSONObject();
                        launchObject.put("status", true);
                        callbackUnity(buildRes("unity_launch_billing", launchObject));
                    }
                    break;
                case "pid_is_success":
                    String queryPid = data.optString("pid");
                    List<String> list = billingService.inAppPidIsSuccessByLocal();
                    // Stays false when the list is null, so Unity gets status false rather than an
                    // error.
                    boolean pay = false;
                    if(list != null) {
                        pay = list.contains(queryPid);
                    }
                    JSONObject pidStatus = new JSONObject();
                    pidStatus.put("status", pay);
                    callbackUnity(buildRes("unity_pid_is_success",pidStatus));
                    break;
                case "query_pid_details":
                    final String pid = data.optString("pid");
                    final String ptype2 = data.optString("ptype");
                    billingService.queryProductDetails(Collections.singletonList(pid), ptype2, new ProductDetailsListener(){
                        @Override
                        public void onSuccess(List<ProductDetails> productDetailsList) {
                            try {
                                // Only the first returned detail is used; an empty list throws
                                // here and is answered with the -400 error reply below.
                                ProductDetails detail = productDetailsList.get(0);
                                JSONObject retJson = new JSONObject();
                                JSONObject detailJson = new JSONObject();
                                detailJson.put("ptype",ptype2);
                                detailJson.put("pid",pid);
                                detailJson.put("title", detail.getTitle());
                                detailJson.put("description", detail.getDescription());
                                ProductDetails.OneTimePurchaseOfferDetails offerDetails =  detail.getOneTimePurchaseOfferDetails();
                                // getOneTimePurchaseOfferDetails is null for products without a
                                // one-time offer, such as subscriptions, and formattedPrice is
                                // then left out.
                                if(offerDetails != null) {
                                    detailJson.put("formattedPrice", offerDetails.getFormattedPrice());
                                }
                                retJson.put("productDetail",detailJson);
                                callbackUnity(buildRes("unity_query_pid_details", retJson));
                            } catch (Exception e) {
                                try {
                                    JSONObject retJson = new JSONObject();
                                    retJson.put("status", false);
                                    retJson.put("errorCode", -400);
                                    retJson.put("errorMsg", "parse product error");
                                    callbackUnity(buildRes("unity_query_pid_details", retJson));
                                } catch (Exception ex) {
                                    LogUtil.e(ex);
                                }

                            }
                        }

                        @Override
                        public void failed(int code, String msg) {
                            try {
                                JSONObject retJson = new JSONObject();
                                retJson.put("status", false);
                                // The failure code and message are passed to Unity unchanged.
                                retJson.put("errorCode", code);
                                retJson.put("errorMsg", msg);
                                callbackUnity(buildRes("unity_query_pid_details", retJson));
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * A null result is sent as an empty string. UNITY_OBJECT and UNITY_FUNC stay null until init
     * sets them.
     */
    public static void callbackUnity(JSONObject res) {
        try {
            String resStr = res == null ? "" : res.toString();
            LogUtil.i("callbackUnity->" + resStr);
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_FUNC, resStr);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * With org.json, putting a null value removes the key, so a null data leaves "data" out, e.g.
     * {"obj_name":…,"func_name":…,"type":"unknownType"}.
     */
    public static JSONObject buildRes(String type, JSONObject data) throws Exception {
        JSONObject json = new JSONObject();
        json.put("obj_name", UNITY_OBJECT);
        json.put("func_name", UNITY_FUNC);
        json.put("type", type);
        json.put("data", data);
        return json;
    }


    /**
     * Handed to BillingSdk.init; it forwards acknowledged purchases to Unity and feeds the details
     * cache.
     */
    private static final BillingService.OnPurchasedUpdateListener onPurchasedUpdateListener = new BillingService.OnPurchasedUpdateListener() {

        @Override
        public void onAcknowledgePurchaseSuccess(Purchase purchase) {
            try {
                // All product ids in the purchase are sent as one pids array; any failure while
                // building or sending the reply is ignored.
                List<String> products = purchase.getProducts();
                JSONArray arr = new JSONArray(products);
                JSONObject pidsObj = new JSONObject();
                pidsObj.put("pids", arr);
                callbackUnity(buildRes("unity_on_purchased_success", pidsObj));
            } catch (Exception e) {
            }
        }

        @Override
        public void onProductDetails(List<ProductDetails> productDetails) {
             // A null list is ignored; otherwise each detail replaces any cached entry with the
             // same product id.
             if(productDetails == null) {
                 return;
             }
            for (ProductDetails detail : productDetails) {
                String key = detail.getProductId();
                productDetailsMap.put(key, detail);
            }
        }
        // Cancel and query notifications are not passed on to Unity.
        @Override
        public void onCancel() {

        }

        @Override
        public void queryPurchasesAsync(String productType) {

        }
    };

}
