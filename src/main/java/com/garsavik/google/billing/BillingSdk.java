/*
 * Holds one BillingService in a static field. init builds it from the context, key, debug flag and
 * purchase listener, and replaces any earlier one; getBillingService returns it, or null before
 * init.
 */
package com.garsavik.google.billing;

import android.content.Context;

import com.garsavik.google.billing.service.BillingService;
import com.garsavik.google.billing.service.BillingServiceBuilder;

/**
 * Keeps the one BillingService the app builds through BillingServiceBuilder.
 */
public class BillingSdk {
    private static BillingService billingService;

    public static void init(Context context, boolean debugMode, String key, BillingService.OnPurchasedUpdateListener listener) {
        billingService = new BillingServiceBuilder(context, key).withDebugMode(debugMode).withListener(listener).build();
    }

    public static BillingService getBillingService() {
        return billingService;
    }
}
