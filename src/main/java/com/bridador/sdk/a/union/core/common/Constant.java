package com.bridador.sdk.a.union.core.common;

/**
 * SDK-wide settings. IBTAdmobAd copies them when an ad is created, so set them before loading.
 */
public class Constant {
    public static String KWAI_APP_ID = "";
    public static String DOMAIN = "";
    public static String STORE_URL = "";
    public static boolean restrictAdTracking = false;
    /**
     * Asks the exchange for test ads and turns on BTUnionLog.
     */
    public static boolean isDebug = false;
    /**
     * The exchange endpoint KwaiOpenRtbLoader posts its bid requests to; the app sets it.
     */
    public static String KWAI_OPENRTB_URL = "";
}
