package com.bridador.sdk.a.union.adapter.mediation.unity;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.HashMap;

/**
 * Turns Unity's string extras into the mediation extras Bundle of one adapter.
 */
public interface IUnionExtrasBuilder {
    Bundle buildExtras(HashMap<String, String> localExtras);

    Class<? extends MediationExtrasReceiver> getAdapterClass();
}
