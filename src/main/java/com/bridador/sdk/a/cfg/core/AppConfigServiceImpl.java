/*
 * Keeps one configuration JSON in memory and mirrors it to a file named after the package, inside
 * the app's resource directory. The constructor seeds that file from the default JSON or reads the
 * existing file. updateCfg posts to the host in the background and stores a non-empty reply.
 * getCfg returns the last accepted JSON or the default. Only text that isValidJson accepts ever
 * reaches updateJson or the file.
 */
package com.bridador.sdk.a.cfg.core;

import android.content.Context;
import android.text.TextUtils;

import com.bridador.sdk.a.cfg.api.AppConfigService;
import com.bridador.sdk.a.cfg.core.util.BaseRequestUtil;
import com.bridador.sdk.a.cfg.core.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;

public class AppConfigServiceImpl implements AppConfigService {
    private Context context;
    private String filePath = "";
    /**
     * Last JSON accepted from the file or the server; it stays empty until one is accepted.
     */
    private String updateJson = "";
    /**
     * Set only after a non-empty reply reaches saveJsonToFile, so empty replies and HTTP failures
     * do not start the throttle window.
     */
    private long lastUpdateTime = 0;
    private final String host;
    private boolean debugMode = false;
    private String defaultJson;

    /**
     * Minimum gap between server updates in milliseconds: 300 * 1000 = 300000, which is five
     * minutes.
     */
    private static final int SAVE_INTERVAL = 300 * 1000;


    public AppConfigServiceImpl(Context context, String host, String defaultJson, boolean debugMode) {
        this.host = host;
        try {
            this.debugMode = debugMode;
            this.context = context;
            this.defaultJson = defaultJson;
            String fileName = getFileName();
            // For package com.x the file becomes "<resource path>/com.x.config.json", so each app
            // keeps its own file.
            filePath = FileUtil.getResourcePath(context) + '/' + fileName;
            boolean result = new File(filePath).exists();
            if (!result) {
                saveJsonToFile(defaultJson);
            } else {
                readJsonForFile(filePath);
            }
        } catch (Exception e) {
            CfgLog.exception("create ccc error", e);
        }
    }

    @Override
    public void updateCfg() {
        try {
            // With lastUpdateTime still 0 the first call passes. A call made 120000 ms after a
            // stored reply is rejected, since 120000 < 300000.
            if (System.currentTimeMillis() - lastUpdateTime < SAVE_INTERVAL) {
                CfgLog.e("cant update cfg because to fast~~~");
                return;
            }
            String url = getUpdateUrl();
            CfgLog.i(url);
            Map<String, Object> params = BaseRequestUtil.getParams(context);
            // The reply is handled in onSuccess after the AsyncTask finishes, on the main thread,
            // so updateJson changes after updateCfg has already returned.
            new HttpClientTask(url, params, new HttpClientTask.ResponseListener() {
                @Override
                public void onSuccess(String res) {
                    try {
                        CfgLog.i("update res:" + res);
                        if (TextUtils.isEmpty(res)) {
                            return;
                        }
                        saveJsonToFile(res);
                        lastUpdateTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        CfgLog.exception("save update json error ~~~", e);
                    }
                }

                @Override
                public void onFailed() {
                    CfgLog.e("update json http failed ~~~");
                }
            }).execute();
        } catch (Exception e) {
            CfgLog.exception("update ccc error", e);
        }
    }

    @Override
    public String getCfg() {
        if (TextUtils.isEmpty(updateJson)) {
            CfgLog.e("get cfg error return default");
            return defaultJson;
        }
        return updateJson;
    }

    private void saveJsonToFile(String json) {
        FileOutputStream fileOutputStream = null;
        try {
            // Text that fails validation leaves both the memory copy and the file untouched, so
            // the previous configuration stays in use.
            if (!isValidJson(json)) {
                return;
            }
            // Memory is updated before the write, so a failed write still leaves the new JSON
            // served for the rest of this process.
            updateJson = json;
            fileOutputStream = new FileOutputStream(filePath);
            fileOutputStream.write(json.getBytes());
            fileOutputStream.close();
            CfgLog.i("save json to file succ~~~");
        } catch (Exception e) {
            CfgLog.exception("save json to file error~~~", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void readJsonForFile(String path) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(path);
            // Sizes the buffer from available() and decodes the bytes read as UTF-8.
            int length = fileInputStream.available();
            byte[] buffer = new byte[length];
            fileInputStream.read(buffer);
            String temp = new String(buffer, "UTF-8");
            fileInputStream.close();
            // If the stored file fails validation, updateJson stays empty and getCfg falls back to
            // the default JSON.
            if (isValidJson(temp)) {
                updateJson = temp;
            }
            CfgLog.i("read json to file~~~");
        } catch (Exception e) {
            CfgLog.exception("read json to file error~~~", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Accepts only a JSON object whose "ad" member is itself an object. For example, {"ad":{}}
     * passes, while {"ad":1} and [] fail.
     */
    private boolean isValidJson(String temp) {
        try {
            new JSONObject(temp).getJSONObject("ad");
            CfgLog.i("isValidJson true");
            return true;
        } catch (Exception e) {
            CfgLog.exception("isValidJson exception", e);
            return false;
        }
    }

    private String getUpdateUrl() {
        String packageName = CommonUtil.getPackageName(context);
        // For host H and package com.x this yields H/api/config/com.x/com.x.config.json.
        return host + "/api/config/" + packageName + "/" + getFileName();
    }

    private String getFileName(){
        return CommonUtil.getPackageName(context) + ".config.json";
    }
}
