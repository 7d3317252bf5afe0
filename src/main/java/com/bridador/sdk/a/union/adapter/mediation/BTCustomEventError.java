/*
 * Wraps an error code and message in an AdMob AdError whose domain is a fixed class-name string.
 */
package com.bridador.sdk.a.union.adapter.mediation;

import com.google.android.gms.ads.AdError;

public class BTCustomEventError {

    public static AdError createSampleSdkError(int errorCode, String errorMessage) {
        return new AdError(errorCode, errorMessage, "com.bridador.sdk.a.union.adapter.mediation.BTAdmobCustomEvent");
    }
}
