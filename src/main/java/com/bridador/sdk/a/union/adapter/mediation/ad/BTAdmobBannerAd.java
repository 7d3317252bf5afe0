/*
 * Adapts a BTBannerAd to AdMob's MediationBannerAd. loadAd checks the placement id and context,
 * sizes the banner from the screen, and starts the load with a BTAdConfig built from the fields
 * set in IBTAdmobAd. The class is also the banner's listener. onAdLoaded hands the object to AdMob
 * through onSuccess and keeps the returned MediationBannerAdCallback. Show, click and close events
 * are forwarded to that callback and are dropped while it is still null.
 */
package com.bridador.sdk.a.union.adapter.mediation.ad;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.bridador.sdk.a.union.adapter.mediation.BTCustomEventError;
import com.bridador.sdk.a.union.api.ad.BTBannerAd;
import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.api.listener.BTBannerAdListener;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class BTAdmobBannerAd extends IBTAdmobAd implements MediationBannerAd, BTBannerAdListener {

    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback;
    /**
     * Set only by onAdLoaded, so it is null until a load succeeds.
     */
    private MediationBannerAdCallback bannerAdCallback;
    private BTBannerAd btBannerAd;

    public BTAdmobBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                           MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback,
                           int adPlatform, String appId, long bidFloor) {
        super(mediationBannerAdConfiguration, adPlatform, appId, bidFloor);
        this.mediationAdLoadCallback = mediationAdLoadCallback;
    }

    @Override
    public void loadAd() {
        // placementId comes from the server parameter "parameter"; if it is null or empty, or the
        // context is null, the load fails with code 3 before any BT object is created.
        if (TextUtils.isEmpty(placementId) || context == null) {
            if (mediationAdLoadCallback != null) {
                mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, "serverParameter is null"));
            }
            return;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // In landscape (width greater than height) the banner takes half the screen width; for
        // example 2400x1080 gives 1200, while portrait 1080x2400 gives 1080.
        int width = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels / 2 : displayMetrics.widthPixels;
        // Height keeps a 640:100 ratio; a width of 1080 gives 168.75, which truncates to 168.
        int height = (int) (width * 100 / 640f);
        btBannerAd = new BTBannerAd(this.context);
        // The listener is set before loadAd so that load results reach this object.
        btBannerAd.setAdListener(this);

        BTAdConfig adConfig = new BTAdConfig.Builder()
                .setAppId(appId)
                .setDomain(domain)
                .setStoreUrl(storeUrl)
                .setBidFloor(bidFloor)
                .setRestrictAdTracking(restrictAdTracking)
                .setTest(isTestAd)
                .setSize(width, height)
                .setPlacementId(placementId)
                .setAdPlatform(adPlatform)
                .setBidding(isBidding)
                .build();
        btBannerAd.loadAd(adConfig);
    }

    @Override
    public View getView() {
        // Before loadAd has built the banner there is no view to return.
        if (btBannerAd == null) {
            return null;
        }
        BTBannerAd adView = btBannerAd.getAdView();
        // Each getView call both returns the view and triggers callShow.
        btBannerAd.callShow();
        return adView;
    }

    @Override
    public void onAdClose() {
        if (bannerAdCallback != null) {
            bannerAdCallback.onAdClosed();
        }
    }

    @Override
    public void onAdLoaded() {
        if (mediationAdLoadCallback != null) {
            bannerAdCallback = mediationAdLoadCallback.onSuccess(this);
        }
    }

    @Override
    public void onAdShow() {
        if (bannerAdCallback != null) {
            bannerAdCallback.reportAdImpression();
        }
    }

    @Override
    public void onAdClicked() {
        // A click is reported to AdMob as opened, left application and clicked, in that order.
        if (bannerAdCallback != null) {
            bannerAdCallback.onAdOpened();
            bannerAdCallback.onAdLeftApplication();
            bannerAdCallback.reportAdClicked();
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
