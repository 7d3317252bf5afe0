/*
 * Starts loading ads for a config and reports the outcome to the listener instead of returning it.
 */
package com.bridador.sdk.a.union.core.load;

import android.content.Context;

import com.bridador.sdk.a.union.api.config.BTAdConfig;

public interface ILoader {
    void loadAd(Context context, BTAdConfig btAdConfig, IAdLoadListener listener);
}
