/*
 * Plugs into AdMob mediation as an Adapter. Initialization reports success at once. Each banner,
 * rewarded or interstitial load reads a bid floor from the mediation extras and fails with code 3
 * unless that floor is positive; otherwise it builds the matching BTAdmob wrapper and calls loadAd
 * on it. An exception thrown while reading extras or starting the load becomes a code-3 failure,
 * so setup errors still answer the load callback. Later success or failure comes from the
 * wrapper's own listener methods.
 */
package com.bridador.sdk.a.union.adapter.mediation;

import android.content.Context;
import android.os.Bundle;

import com.bridador.sdk.a.union.adapter.mediation.ad.BTAdmobBannerAd;
import com.bridador.sdk.a.union.adapter.mediation.ad.BTAdmobInterstitialAd;
import com.bridador.sdk.a.union.adapter.mediation.ad.BTAdmobRewardAd;
import com.bridador.sdk.a.union.api.config.BTAdPlatform;
import com.bridador.sdk.a.union.core.common.Constant;
import com.bridador.sdk.a.union.core.util.BTUnionLog;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.util.List;

/**
 * AdMob adapter that sends banner, rewarded and interstitial loads to the BT ad classes with
 * adPlatform BTAdPlatform.KWAI and Constant.KWAI_APP_ID.
 */
public class BTKwaiCustomEvent extends Adapter {

    /**
     * Key in the mediation extras Bundle that holds the bid floor as a long; getBidFloor reads it
     * with a default of 0, which validBidFloor rejects.
     */
    public static final String BID_FLOOR_PRICE_KEY = "kwaibf";
    /**
     * Passed to every wrapper, which puts it into BTAdConfig through setAdPlatform.
     */
    protected static final int adPlatform = BTAdPlatform.KWAI;

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Both version reports return a fixed 1.0.0.
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // No setup happens here; AdMob is told that initialization succeeded whatever the context
        // or configuration list holds.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        try {
            // If the extras lack the key, bidFloor is 0 and the check below fails the load with
            // code 3.
            long bidFloor = getBidFloor(mediationBannerAdConfiguration.getMediationExtras());
            if (!validBidFloor(bidFloor)) {
                mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, "bid floor is not support"));
                return;
            }
            // The wrapper keeps the load callback and answers it from its onAdLoaded or onAdFailed
            // listener methods.
            new BTAdmobBannerAd(mediationBannerAdConfiguration, mediationAdLoadCallback, adPlatform, Constant.KWAI_APP_ID, bidFloor).loadAd();
        } catch (Exception e) {
            // Exceptions from reading extras or building the wrapper become failure code 3 with
            // the exception's message.
            mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, e.getMessage()));
        }
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        try {
            // Same flow as loadBannerAd, ending in a BTAdmobRewardAd.
            long bidFloor = getBidFloor(mediationRewardedAdConfiguration.getMediationExtras());
            if (!validBidFloor(bidFloor)) {
                mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, "bid floor is not support"));
                return;
            }
            new BTAdmobRewardAd(mediationRewardedAdConfiguration, mediationAdLoadCallback, adPlatform, Constant.KWAI_APP_ID, bidFloor).loadAd();
        } catch (Exception e) {
            mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, e.getMessage()));
        }
    }

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        try {
            // Same flow as loadBannerAd, ending in a BTAdmobInterstitialAd.
            long bidFloor = getBidFloor(mediationInterstitialAdConfiguration.getMediationExtras());
            if (!validBidFloor(bidFloor)) {
                mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, "bid floor is not support"));
                return;
            }
            new BTAdmobInterstitialAd(mediationInterstitialAdConfiguration, mediationAdLoadCallback, adPlatform, Constant.KWAI_APP_ID, bidFloor).loadAd();
        } catch (Exception e) {
            mediationAdLoadCallback.onFailure(BTCustomEventError.createSampleSdkError(3, e.getMessage()));
        }
    }

    private long getBidFloor(Bundle mediationExtras) {
        // Bundle.getLong returns the default 0 when the key is missing or holds a non-long value;
        // a null Bundle throws, and the caller's catch handles that.
        long bidFloor = mediationExtras.getLong(BID_FLOOR_PRICE_KEY, 0);
        BTUnionLog.i("BTKwaiCustomEvent getBidFloor bidFloor:" + bidFloor);
        return bidFloor;
    }

    private boolean validBidFloor(long bidFloor) {
        // Only floors above zero pass; for example 0 (the missing-key default) or -5 both fail.
        return bidFloor > 0;
    }
}
