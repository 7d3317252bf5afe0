/*
 * Static entry point for a JSON configuration. init builds the service, which loads or seeds a
 * local file; updateConfig asks it to refetch from the host; the getters return the current JSON,
 * or the JSON given to init when the service returns an empty string.
 */
package com.bridador.sdk.a.cfg;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bridador.sdk.a.cfg.api.AppConfigService;
import com.bridador.sdk.a.cfg.api.ConfigListener;
import com.bridador.sdk.a.cfg.core.AppConfigServiceImpl;
import com.bridador.sdk.a.cfg.core.CfgLog;

public class AppConfigSdk {
    private static AppConfigService appConfigService;
    private static Context sContext;
    private static String sDefaultJson;

    /**
     * Must run before any other method, since they all dereference appConfigService. Only the
     * exact string "1" turns debug logging on.
     */
    public static void init(Activity activity, String host, String defaultJson, String debugMode) {
        CfgLog.debugMode = "1".equals(debugMode);
        sContext = CfgLog.context = activity.getApplicationContext();
        sDefaultJson = defaultJson;
        appConfigService = new AppConfigServiceImpl(sContext, host, defaultJson, CfgLog.debugMode);
    }

    public static void updateConfig() {
        appConfigService.updateCfg();
    }

    public static String getConfig() {
        String cfg = appConfigService.getCfg();
        return TextUtils.isEmpty(cfg) ? sDefaultJson : cfg;
    }

    /**
     * The listener is called on the calling thread before this method returns, and a null listener
     * only skips the callback.
     */
    public static void getConfigAsync(ConfigListener configListener) {
        CfgLog.i("start get config");
        String cfg = appConfigService.getCfg();
        cfg = TextUtils.isEmpty(cfg) ? sDefaultJson : cfg;
        if (configListener != null) {
            configListener.onResp(cfg);
        }
    }

    public static Context getContext() {
        return sContext;
    }
}
