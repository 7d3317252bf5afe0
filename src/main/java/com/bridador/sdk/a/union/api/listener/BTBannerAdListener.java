/*
 * Events a banner reports to the app: load result, show, click and close.
 */
package com.bridador.sdk.a.union.api.listener;

public interface BTBannerAdListener {
    void onAdLoaded();

    void onAdFailed(int code, String message);

    void onAdShow();

    void onAdClicked();

    void onAdClose();
}
