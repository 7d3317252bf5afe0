package com.bridador.sdk.a.union.api.ad;

import android.content.Context;

import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.api.listener.BTBannerAdListener;
import com.bridador.sdk.a.union.core.ad.IBannerAd;

/**
 * The public banner: IBannerAd under the names apps call. callShow after onAdLoaded, once the view
 * is shown.
 */
public class BTBannerAd extends IBannerAd {

    public BTBannerAd(Context context) {
        super(context);
    }

    public void setAdListener(BTBannerAdListener listener) {
        setBtBannerAdListener(listener);
    }

    public void loadAd(BTAdConfig btAdConfig) {
        startLoad(btAdConfig);
    }

    public BTBannerAd getAdView() {
        return this;
    }
}
