/* Stand-in for the mobile ads SDK's MediationAdCallback; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdImpression();

    void reportAdClicked();
}
