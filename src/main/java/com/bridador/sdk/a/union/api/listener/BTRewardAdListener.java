package com.bridador.sdk.a.union.api.listener;

/**
 * A rewarded ad reports onAdClosed only after the reward; closed before it, onRewardFailed.
 */
public interface BTRewardAdListener extends BTInterstitialAdListener {
    void onVideoComplete();

    void onRewardSuccess();

    void onRewardFailed();
}
