/* Stand-in for the mobile ads SDK's MediationBannerAd; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
