/* Stand-in for the mobile ads SDK's InitializationCompleteCallback; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();
}
