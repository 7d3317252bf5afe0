/*
 * Events of a full-screen ad; IFullScreenAd makes each call only when the listener is not null.
 */
package com.bridador.sdk.a.union.api.listener;

public interface BTInterstitialAdListener {
    void onAdLoaded();

    void onAdFailed(int code, String message);

    void onAdShow();

    void onAdClicked();

    void onAdClosed();
}
