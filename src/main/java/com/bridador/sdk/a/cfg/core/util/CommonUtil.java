/*
 * Stateless static readers of app and device facts, each re-read on every call with no caching.
 * The readers of Build fields and the default Locale need no Context. The others query resources,
 * PackageManager or system services, and those that can fail catch the exception and return "" or
 * 0 instead of throwing.
 */
package com.bridador.sdk.a.cfg.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Device and app facts for the config request. Each falls back to a plain value ("" or 0) when
 * the device has none.
 */
public class CommonUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 2 for a tablet (large screen or bigger), 1 for a phone.
     */
    public static int getDeviceType(Context context) {
        // The mask keeps only the size bits: SMALL 1, NORMAL 2, LARGE 3, XLARGE 4. XLARGE gives 4
        // >= 3, so 2; an undefined size of 0 gives 1.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

    /**
     * The "channel" meta-data of the app's manifest, or "" without one.
     */
    public static String getChannel(Context context) {
        try {
            // GET_META_DATA is needed, otherwise info.metaData is null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("channel") != null) {
                // String.valueOf also covers non-string values; a numeric channel such as 1001 is
                // stored as an Integer and comes back as "1001".
                return String.valueOf(info.metaData.get("channel"));
            }
        } catch (Exception e) {
        }
        // Reached when the manifest has no channel entry or the package lookup threw.
        return "";
    }

    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest declares none.
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSW(Context context) {
        // The width in pixels of the current display metrics, so it swaps with height when the
        // orientation changes.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getSH(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getPPI(Context context) {
        // densityDpi is the density bucket Android uses for scaling, not a physically measured
        // ppi.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCarrier(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The manager can be null on devices without telephony support.
        String name = telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * OpenRTB connection type: 0 unknown or offline, 1 ethernet, 2 wifi, 3 cellular.
     */
    public static int getNetworkTypeInt(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as 0.
            if (info == null || !info.isConnected()) {
                return 0;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return 1;
                case ConnectivityManager.TYPE_WIFI:
                    return 2;
                case ConnectivityManager.TYPE_MOBILE:
                    return 3;
                // Other transports, such as VPN or Bluetooth, fall back to 0.
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Also catches a null manager or a SecurityException when ACCESS_NETWORK_STATE is not
            // granted.
            return 0;
        }
    }

    public static String getLanguage() {
        // The ISO language code of the default locale, such as "en"; getCountry can be "" for a
        // language-only locale.
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
