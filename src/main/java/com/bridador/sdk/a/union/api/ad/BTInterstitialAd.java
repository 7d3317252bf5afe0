/*
 * Interstitial form of IFullScreenAd: it fixes the template number sent with the load and exposes
 * show under an interstitial name, while closing reports onAdClosed through the base class.
 */
package com.bridador.sdk.a.union.api.ad;

import android.app.Activity;
import android.content.Context;

import com.bridador.sdk.a.union.api.listener.BTInterstitialAdListener;
import com.bridador.sdk.a.union.core.ad.IFullScreenAd;

public class BTInterstitialAd extends IFullScreenAd {
    // 2: interstitial template
    private static final int TEMPLATE = 2;

    public BTInterstitialAd(Context context, BTInterstitialAdListener listener) {
        super(context, listener, TEMPLATE);
    }

    /**
     * Reports onAdFailed with code 0 unless a load has succeeded.
     */
    public void showInterstitialAd(Activity activity) {
        show(activity);
    }
}
