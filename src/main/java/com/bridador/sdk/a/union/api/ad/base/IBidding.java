/*
 * Reports an ad's eCPM as a double for bidding.
 */
package com.bridador.sdk.a.union.api.ad.base;

public interface IBidding {
    double getEcpm();
}
