/*
 * Collects the context, sign key, debug flag and optional listener, and build creates a
 * BillingServiceImpl from them. The debug flag defaults to false and the listener to null. A null
 * context makes build log a message and return null instead of a service, so callers must check
 * the result.
 */
package com.garsavik.google.billing.service;

import android.content.Context;
import android.util.Log;

import com.garsavik.google.billing.i.BillingServiceImpl;

public class BillingServiceBuilder {
    private final Context context;
    private final String signKey;
    private BillingService.OnPurchasedUpdateListener onPurchasedUpdateListener;
    private boolean debug = false;

    public BillingServiceBuilder(final Context context, final String signKey) {
        this.onPurchasedUpdateListener = null;
        this.context = context;
        this.signKey = signKey;
    }

    public BillingServiceBuilder withDebugMode(boolean debug) {
        this.debug = debug;
        return this;
    }

    public BillingServiceBuilder withListener(BillingService.OnPurchasedUpdateListener onPurchasedUpdateListener) {
        this.onPurchasedUpdateListener = onPurchasedUpdateListener;
        return this;
    }

    public BillingService build() {
        if(context != null) {
            return new BillingServiceImpl(context, this.debug, this.signKey, this.onPurchasedUpdateListener);
        }else{
            Log.i("BillingSdk", "context is null");
            return null;
        }

    }

}
