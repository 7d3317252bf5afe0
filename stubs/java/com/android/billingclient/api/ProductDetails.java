/* Stand-in for the billing client's ProductDetails, read from a catalog entry (see BillingClient). */
package com.android.billingclient.api;

import org.json.JSONObject;

public class ProductDetails {
    private final JSONObject item;

    ProductDetails(JSONObject item) {
        this.item = item;
    }

    public String getProductId() {
        return item.optString("productId");
    }

    public String getTitle() {
        return item.optString("title");
    }

    public String getDescription() {
        return item.optString("description");
    }

    /** Null for subscriptions, which have no one-time offer. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return "inapp".equals(item.optString("type")) ? new OneTimePurchaseOfferDetails() : null;
    }

    public final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() {
            return item.optString("formattedPrice");
        }
    }

    @Override
    public String toString() {
        return "ProductDetails" + item;
    }
}
