/*
 * Converts a string extras map into a Bundle for the Kwai custom event adapter. Only the bid floor
 * entry is carried over, and only as a positive long; every other key is dropped. getAdapterClass
 * names the adapter class that the bundle is built for.
 */
package com.bridador.sdk.a.union.adapter.mediation.unity;

import android.os.Bundle;
import android.text.TextUtils;

import com.bridador.sdk.a.union.adapter.mediation.BTKwaiCustomEvent;
import com.bridador.sdk.a.union.core.util.BTUnionLog;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.HashMap;

public class BTKwaiUnityExtrasBuilder implements IUnionExtrasBuilder {

    private static final String TAG = "BTKwaiUnityExtrasBuilder";

    @Override
    public Bundle buildExtras(HashMap<String, String> localExtras) {
        Bundle extras = new Bundle();
        // A null map gives an empty Bundle rather than null.
        if (localExtras != null) {
            for (String key : localExtras.keySet()) {
                // Each key is parsed inside its own try, so a bad value such as "12.5" or "abc"
                // throws NumberFormatException, is logged, and the loop continues.
                try {
                    if (BTKwaiCustomEvent.BID_FLOOR_PRICE_KEY.equals(key)) {
                        String kwaiBidFloorStr = localExtras.get(key);
                        if(!TextUtils.isEmpty(kwaiBidFloorStr)) {
                            long kwaiBidFloor = Long.parseLong(kwaiBidFloorStr);
                            // Zero and negative floors are dropped, so "0" or "-3" leave the
                            // bundle without the key.
                            if(kwaiBidFloor > 0) {
                                extras.putLong(BTKwaiCustomEvent.BID_FLOOR_PRICE_KEY, kwaiBidFloor);
                                BTUnionLog.i(TAG + "buildExtras kwaiBidFloor :" + kwaiBidFloor);
                            }
                        }
                    }
                } catch (Exception e) {
                    BTUnionLog.e(TAG + " buildExtras error:", e);
                }
            }
        }
        return extras;

    }

    @Override
    public Class<? extends MediationExtrasReceiver> getAdapterClass() {
        return BTKwaiCustomEvent.class;
    }

}
