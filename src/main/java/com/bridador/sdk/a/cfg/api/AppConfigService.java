/*
 * Contract for refreshing the configuration and reading its current JSON string.
 */
package com.bridador.sdk.a.cfg.api;

public interface AppConfigService {
    void updateCfg();
    String getCfg();
}
