/* Stand-in for the mobile ads SDK's MediationInterstitialAd; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
