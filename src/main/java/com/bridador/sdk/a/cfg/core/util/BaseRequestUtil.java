/*
 * Builds the common parameter map for requests. It holds four fixed values (userId -1, empty ak,
 * os 2, age "1") and then device, app, screen, network and locale values read through CommonUtil,
 * most of them from the given Context.
 */
package com.bridador.sdk.a.cfg.core.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class BaseRequestUtil {

    public static Map<String, Object> getParams(Context context) {
        // A new HashMap is made on each call, so a caller can add or overwrite keys without
        // touching other requests; the values mix Long, Integer and String, hence the Object value
        // type.
        Map<String, Object> params = new HashMap<>();

        params.put("userId", -1L);
        params.put("ak", "");
        params.put("os", 2);                                      //os
        params.put("age", "1");                                   //age

        // getManufacturer, getOsVersion, getModel, getLanguage and getCountry below take no
        // Context; the other CommonUtil reads do.
        params.put("devicetype", CommonUtil.getDeviceType(context));    //device type
        params.put("srcApp", CommonUtil.getPackageName(context));          //app package name
        params.put("channel", CommonUtil.getChannel(context));            //channel
        params.put("appver", CommonUtil.getAppVersion(context));          //app version
        params.put("make", CommonUtil.getManufacturer());               //manufacturer
        params.put("osv", CommonUtil.getOsVersion());                   //os version
        params.put("sw", CommonUtil.getSW(context));                    //screen width
        params.put("sh", CommonUtil.getSH(context));                    //screen height
        params.put("ppi", CommonUtil.getPPI(context));                  //pixel density
        params.put("model", CommonUtil.getModel());                     //device model
        params.put("carrier", CommonUtil.getCarrier(context));          //carrier
        params.put("network", CommonUtil.getNetworkTypeInt(context));   //network type
        params.put("language", CommonUtil.getLanguage());               //language
        params.put("country", CommonUtil.getCountry());                 //country
        return params;
    }
}
