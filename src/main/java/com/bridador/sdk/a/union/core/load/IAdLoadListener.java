/*
 * Receives the outcome of one ILoader.loadAd call: a list of ads, or an error code and message.
 */
package com.bridador.sdk.a.union.core.load;

import com.bridador.sdk.a.union.core.load.data.AdData;

import java.util.List;

/**
 * Answered on the main thread.
 */
public interface IAdLoadListener {
    void onLoadSuccess(List<AdData> adDataList);

    void onLoadFailed(int errorCode, String errorMsg);
}
