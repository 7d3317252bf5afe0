/* Stand-in for the mobile ads SDK's MediationInterstitialAdCallback; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback extends MediationAdCallback {
    void onAdFailedToShow(AdError adError);
}
