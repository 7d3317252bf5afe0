/* Stand-in for the mobile ads SDK's MediationAdLoadCallback; the mediation host is not served here. */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<A, C> {
    C onSuccess(A ad);

    void onFailure(AdError adError);
}
