/*
 * Callback that receives a configuration JSON string once it is available.
 */
package com.bridador.sdk.a.cfg.api;

public interface ConfigListener {
    void onResp(String config);
}
