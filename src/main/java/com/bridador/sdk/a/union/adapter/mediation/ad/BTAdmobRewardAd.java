/*
 * Adapts a BTRewardAd to AdMob's MediationRewardedAd. loadAd checks the placement id and context,
 * then loads a full-display rewarded ad using the shared IBTAdmobAd settings, plus
 * RewardShowCloseDuration 5 and RewardSuccessDuration 25. As listener, onAdLoaded stores the
 * callback returned by onSuccess. Show, video, click, reward and close events are forwarded to
 * that callback. A reward reaches AdMob as a RewardItem of type "btreward" with amount 0.
 * onRewardFailed only reports a close and grants nothing.
 */
package com.bridador.sdk.a.union.adapter.mediation.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bridador.sdk.a.union.adapter.mediation.BTCustomEventError;
import com.bridador.sdk.a.union.api.ad.BTRewardAd;
import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.api.listener.BTRewardAdListener;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;

public class BTAdmobRewardAd extends IBTAdmobAd implements MediationRewardedAd, BTRewardAdListener {

    private final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback;
    /**
     * Null until onAdLoaded; every forwarder checks it, so events that arrive before a successful
     * load are dropped.
     */
    private MediationRewardedAdCallback mediationRewardedAdCallback;
    private BTRewardAd btRewardAd;

    public BTAdmobRewardAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
                           MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> loadCallback,
                           int adPlatform, String appId, long bidFloor) {
        super(mediationRewardedAdConfiguration, adPlatform, appId, bidFloor);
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
        // Passing this as the listener routes load, show, video, reward and click events back to
        // the methods below.
        this.btRewardAd = new BTRewardAd(this.context, this);

        // Same settings as the interstitial plus the two reward durations, 5 and 25, which
        // BTAdConfig reads.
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
                .setRewardShowCloseDuration(5)
                .setRewardSuccessDuration(25)
                .build();

        this.btRewardAd.loadAd(adConfig);
    }

    @Override
    public void showAd(Context context) {
        // A context that is not an Activity takes the else branch and is reported as show failure
        // code 3, so the cast is never reached with another Context type.
        if (null != btRewardAd && context instanceof Activity) {
            btRewardAd.showRewardAd((Activity) context);
        } else {
            if (mediationRewardedAdCallback != null) {
                mediationRewardedAdCallback.onAdFailedToShow(BTCustomEventError.createSampleSdkError(3, "showAd error"));
            }
        }
    }

    @Override
    public void onAdClosed() {
        if (mediationRewardedAdCallback != null) {
            mediationRewardedAdCallback.onAdClosed();
        }
    }

    @Override
    public void onRewardSuccess() {
        if (mediationRewardedAdCallback == null) {
            return;
        }
        // The reward is an anonymous RewardItem with amount 0 and type "btreward".
        mediationRewardedAdCallback.onUserEarnedReward(new RewardItem() {
            @Override
            public int getAmount() {
                return 0;
            }

            @Override
            public String getType() {
                return "btreward";
            }
        });
    }

    @Override
    public void onRewardFailed() {
        // A failed reward ends as a close without any onUserEarnedReward call.
        if (null != mediationRewardedAdCallback) {
            mediationRewardedAdCallback.onAdClosed();
        }
    }

    @Override
    public void onAdLoaded() {
        if (mediationAdLoadCallback != null) {
            mediationRewardedAdCallback = mediationAdLoadCallback.onSuccess(this);
        }
    }

    @Override
    public void onAdShow() {
        if (mediationRewardedAdCallback != null) {
            // A show is forwarded as opened, then video start, then impression.
            mediationRewardedAdCallback.onAdOpened();
            mediationRewardedAdCallback.onVideoStart();
            mediationRewardedAdCallback.reportAdImpression();
        }
    }

    @Override
    public void onVideoComplete() {
        if (mediationRewardedAdCallback != null) {
            mediationRewardedAdCallback.onVideoComplete();
        }
    }

    @Override
    public void onAdClicked() {
        if (mediationRewardedAdCallback != null) {
            mediationRewardedAdCallback.reportAdClicked();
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
