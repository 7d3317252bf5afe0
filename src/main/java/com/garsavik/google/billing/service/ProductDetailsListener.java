/*
 * Receives a query's outcome: the billing library's ProductDetails list on success, or a code and
 * message on failure.
 */
package com.garsavik.google.billing.service;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public interface ProductDetailsListener {
    void onSuccess(List<ProductDetails> productDetails);

    void failed(int code, String msg);
}
