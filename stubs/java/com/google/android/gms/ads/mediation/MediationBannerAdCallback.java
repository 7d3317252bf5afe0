/* Stand-in for the mobile ads SDK's MediationBannerAdCallback; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
    void onAdLeftApplication();
}
