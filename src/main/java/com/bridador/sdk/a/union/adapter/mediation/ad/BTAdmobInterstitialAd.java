/*
 * Adapts a BTInterstitialAd to AdMob's MediationInterstitialAd. loadAd checks the placement id and
 * context, then loads an ad sized to the full display using the shared IBTAdmobAd settings. As the
 * ad's listener, the class turns onAdLoaded into onSuccess and stores the returned callback. Show,
 * click and close events are forwarded to that callback. showAd needs a prior loadAd and an
 * Activity as its context.
 */
package com.bridador.sdk.a.union.adapter.mediation.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bridador.sdk.a.union.adapter.mediation.BTCustomEventError;
import com.bridador.sdk.a.union.api.ad.BTInterstitialAd;
import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.api.listener.BTInterstitialAdListener;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

public class BTAdmobInterstitialAd extends IBTAdmobAd implements MediationInterstitialAd, BTInterstitialAdListener {

    private final MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback;
    /**
     * Null until onAdLoaded; every event forwarder checks it before use.
     */
    private MediationInterstitialAdCallback mediationInterstitialAdCallback;
    private BTInterstitialAd btInterstitialAd;

    public BTAdmobInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration,
                                 MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> loadCallback,
                                 int adPlatform, String appId, long bidFloor) {
        super(mediationInterstitialAdConfiguration, adPlatform, appId, bidFloor);
        this.mediationAdLoadCallback = loadCallback;
    }

    @Override
    public void loadAd() {
        // A null or empty placement id from the server parameter, or a null context, fails the
        // load with code 3.
        if (TextUtils.isEmpty(placementId) || context == null) {
            if (mediationAdLoadCallback != null) {
                mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, "serverParameter is null"));
            }
            return;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Passing this as the listener routes load, show, click and close events back to the
        // methods below.
        btInterstitialAd = new BTInterstitialAd(this.context, this);

        // The size is the full display in pixels, for example 1080x2400; the banner, by contrast,
        // halves the width in landscape.
        BTAdConfig adConfig = new BTAdConfig.Builder()
                .setAppId(appId)
                .setDomain(domain)
                .setStoreUrl(storeUrl)
                .setBidFloor(bidFloor)
                .setRestrictAdTracking(restrictAdTracking)
                .setTest(isTestAd)
                .setSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .setPlacementId(placementId)
                .setAdPlatform(adPlatform)
                .setBidding(isBidding)
                .build();
        btInterstitialAd.loadAd(adConfig);
    }

    @Override
    public void showAd(Context context) {
        // btInterstitialAd exists once loadAd has passed its checks, even if the load failed
        // later; the cast needs an Activity, and any other Context throws ClassCastException.
        if (btInterstitialAd != null) {
            btInterstitialAd.showInterstitialAd((Activity) context);
        } else {
            if (mediationInterstitialAdCallback != null) {
                // A show failure is reported with code 0.
                mediationInterstitialAdCallback.onAdFailedToShow(BTCustomEventError.createSampleSdkError(0, "btInterstitialAd is null"));
            }
        }
    }

    @Override
    public void onAdClosed() {
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.onAdClosed();
        }
    }

    @Override
    public void onAdLoaded() {
        if (mediationAdLoadCallback != null) {
            mediationInterstitialAdCallback = mediationAdLoadCallback.onSuccess(this);
        }
    }

    @Override
    public void onAdShow() {
        // A show is reported to AdMob as an impression first and then an opened event.
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.reportAdImpression();
            mediationInterstitialAdCallback.onAdOpened();
        }
    }

    @Override
    public void onAdClicked() {
        if (mediationInterstitialAdCallback != null) {
            mediationInterstitialAdCallback.reportAdClicked();
        }
    }

    @Override
    public void onAdFailed(int code, String message) {
        // The BT code and message are passed to the load callback unchanged.
        if (mediationAdLoadCallback != null) {
            mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(code, message));
        }
    }

}
