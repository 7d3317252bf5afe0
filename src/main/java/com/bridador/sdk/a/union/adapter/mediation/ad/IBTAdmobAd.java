/*
 * Base class for the banner, interstitial and rewarded wrappers. The constructor copies the
 * context and the server parameter "parameter" (stored as placementId) from the AdMob
 * configuration. It takes the domain, store URL, tracking flag and test flag from Constant, so
 * each subclass's loadAd only has to build a BTAdConfig from these fields.
 */
package com.bridador.sdk.a.union.adapter.mediation.ad;

import android.content.Context;

import com.bridador.sdk.a.union.core.common.Constant;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;

public abstract class IBTAdmobAd {

    protected MediationAdConfiguration mediationAdConfiguration;
    protected Context context;
    protected String appId = "";
    protected int adPlatform;
    protected String placementId = "";

    protected String domain = "";
    protected String storeUrl = "";
    protected long bidFloor = 1L;
    protected int restrictAdTracking = 0;
    protected boolean isTestAd = false;
    /**
     * Never assigned in the constructor or the subclasses, so every wrapper loads with bidding set
     * to false.
     */
    protected boolean isBidding = false;

    public IBTAdmobAd(MediationAdConfiguration mediationAdConfiguration, int adPlatform, String appId, long bidFloor) {
        this.mediationAdConfiguration = mediationAdConfiguration;
        this.context = mediationAdConfiguration.getContext();
        this.adPlatform = adPlatform;
        this.appId = appId;
        this.domain = Constant.DOMAIN;
        this.storeUrl = Constant.STORE_URL;
        // BTAdConfig takes this as an int, so the boolean is stored as 1 for true and 0 for false.
        this.restrictAdTracking = Constant.restrictAdTracking ? 1 : 0;
        this.isTestAd = Constant.isDebug;
        this.bidFloor = bidFloor;

        // Bundle.getString returns null when the key is missing, and the isEmpty check in loadAd
        // then fails the load.
        this.placementId = mediationAdConfiguration.getServerParameters().getString("parameter");
    }

    public abstract void loadAd();
}
