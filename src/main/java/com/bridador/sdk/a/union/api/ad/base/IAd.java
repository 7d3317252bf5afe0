/*
 * Ad lifecycle contract: load from a config, render, then destroy.
 */
package com.bridador.sdk.a.union.api.ad.base;

import com.bridador.sdk.a.union.api.config.BTAdConfig;

public interface IAd {
    void startLoad(BTAdConfig btAdConfig);

    void renderAd();

    void destroyAd();
}
