/* Stand-in for the billing client's BillingResult (see BillingClient). */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;
    /**
     * Only toString shows this; the library also offers getDebugMessage().
     */
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "BillingResult{code=" + responseCode + ", message=" + debugMessage + "}";
    }
}
