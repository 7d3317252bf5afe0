/*
 * Integer constants that name ad platforms for BTAdConfig.setAdPlatform.
 */
package com.bridador.sdk.a.union.api.config;

public @interface BTAdPlatform {

    int XX = 1;
    int KWAI = 2;

}
