/*
 * Declares the billing operations callers use. These cover querying purchases, with a start and
 * cancel pair for automatic queries, fetching product details, launching purchase flows, and
 * reading or updating a list of product ids. OnPurchasedUpdateListener is how purchase,
 * product-detail, cancel and query events are pushed back to the caller.
 */
package com.garsavik.google.billing.service;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingService {
    void queryPurchases(String productType);

    void startAutoQueryPurchases(int seconds,String productType);
    void cancelAutoQueryPurchases();
    void cancelSubscribe(Activity activity,String url);

    List<String> inAppPidIsSuccessByLocal();
    void updatePidSuccessByLocal(List<String> pids);
    void queryProductDetails( List<String> ids, String ptype,ProductDetailsListener listener);
    void queryProductDetailsAsync(Activity activity, String pid, String ptype);
    void launchBilling(Activity activity,ProductDetails productDetails,String offerToken);
    void onPurchaseUpdated(Activity activity, ProductDetails productDetails, String offerToken, String oldPurchaseToken);
    interface OnPurchasedUpdateListener {
        void onAcknowledgePurchaseSuccess(Purchase purchase);
        void onProductDetails(List<ProductDetails> productDetails);
        void onCancel();
        void queryPurchasesAsync(String productType);
    }

}
