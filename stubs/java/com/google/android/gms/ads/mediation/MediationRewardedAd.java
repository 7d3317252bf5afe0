/* Stand-in for the mobile ads SDK's MediationRewardedAd; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
