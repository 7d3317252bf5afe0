/*
 * Fetches one ad per loadAd call. The bid request JSON is built on the caller's thread, then sent
 * by POST on a new background thread, and the outcome is posted back to the main looper for the
 * listener. buildRequest fills a single impression from BTAdConfig, the Context and the template
 * passed to the constructor. parseBid turns the first bid's adm into an AdData. Only a failure to
 * build the request reaches the listener synchronously; every other outcome arrives through the
 * main-thread post.
 */
package com.bridador.sdk.a.union.core.load.openrtb.adn.kwai;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bridador.sdk.a.union.api.config.BTAdConfig;
import com.bridador.sdk.a.union.core.common.Constant;
import com.bridador.sdk.a.union.core.load.IAdLoadListener;
import com.bridador.sdk.a.union.core.load.ILoader;
import com.bridador.sdk.a.union.core.load.data.AdData;
import com.bridador.sdk.a.union.core.util.BTUnionLog;
import com.bridador.sdk.a.union.core.util.DeviceInfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one ad from the Kwai exchange over OpenRTB 2.5: POSTs a bid request to
 * Constant.KWAI_OPENRTB_URL and reads the winning bid, whose adm is a native ad. Failure codes:
 * 2 network or HTTP error, 3 no bid, 0 a reply that cannot be read.
 */
public class KwaiOpenRtbLoader implements ILoader {
    /**
     * Sent unchanged as imp.ext.template in every request this loader builds.
     */
    private final int template;

    public KwaiOpenRtbLoader(int template) {
        this.template = template;
    }

    @Override
    public void loadAd(Context context, BTAdConfig btAdConfig, final IAdLoadListener listener) {
        // The request is built before the thread starts, so a config that throws fails at once on
        // the caller's thread with code 0, and no connection is opened.
        final String request;
        try {
            request = buildRequest(context, btAdConfig).toString();
        } catch (Exception e) {
            listener.onLoadFailed(0, "build request error");
            return;
        }
        // Created on the calling thread but bound to the main looper, so the result runnable below
        // runs on the main thread whichever thread called loadAd.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The defaults give code 0 with a null message; the code stays 0 only when a reply
                // was received but parsing threw.
                int code = 0;
                String message = null;
                List<AdData> adDataList = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Constant.KWAI_OPENRTB_URL).openConnection();
                    // Each limit is 10 s; a timeout throws into the outer catch and ends as code 2
                    // with a network error message.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    connection.setRequestProperty("x-openrtb-version", "2.5");
                    // Closing the stream here finishes the body before getResponseCode, which
                    // sends the request and waits for the status.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // A 204 is read as no bid and gives code 3; any other non-200 status is code
                    // 2, e.g. 500 gives "http error 500".
                    if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                        code = 3;
                        message = "no bid";
                    } else if (status != HttpURLConnection.HTTP_OK) {
                        code = 2;
                        message = "http error " + status;
                    } else {
                        // The whole body is buffered in 4 KB reads before parsing, so parseBid
                        // sees the complete reply.
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[4096];
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                body.write(buffer, 0, n);
                            }
                        }
                        try {
                            AdData adData = parseBid(body.toString("UTF-8"));
                            // parseBid gives null when the reply has no seatbid, which is treated
                            // the same as a 204.
                            if (adData == null) {
                                code = 3;
                                message = "no bid";
                            } else {
                                adDataList = Collections.singletonList(adData);
                            }
                        } catch (Exception e) {
                            message = "bad response: " + e.getMessage();
                        }
                    }
                } catch (Exception e) {
                    code = 2;
                    message = "network error: " + e.getMessage();
                }
                // Success is logged as "bid"; the line appears only when debug logging is on.
                BTUnionLog.i("KwaiOpenRtbLoader load end:" + (message == null ? "bid" : message));
                // Effectively final copies, because the anonymous runnable cannot capture the
                // reassigned locals.
                final int failCode = code;
                final String failMessage = message;
                final List<AdData> result = adDataList;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null list alone decides success, so failCode and failMessage are
                        // ignored once a bid was parsed.
                        if (result != null) {
                            listener.onLoadSuccess(result);
                        } else {
                            listener.onLoadFailed(failCode, failMessage);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Any exception here propagates to loadAd, which reports code 0. The request id is a fresh
     * random UUID on each call, and test is 1 or 0 from config.isTest().
     */
    private JSONObject buildRequest(Context context, BTAdConfig config) throws Exception {
        // Exactly one impression, with id "1" and with the banner size and bid floor taken from
        // the config.
        JSONObject imp = new JSONObject()
                .put("id", "1")
                .put("tagid", config.getPlacementId())
                .put("bidfloor", config.getBidFloor())
                .put("banner", new JSONObject().put("w", config.getWidth()).put("h", config.getHeight()))
                .put("ext", new JSONObject().put("template", template));
        JSONObject app = new JSONObject()
                .put("id", config.getAppId())
                .put("bundle", context.getPackageName())
                .put("domain", config.getDomain())
                .put("storeurl", config.getStoreUrl());
        // The user agent comes from the WebView or, failing that, from the http.agent property;
        // ifa and lmt are copied from the config as given.
        JSONObject device = new JSONObject()
                .put("ua", DeviceInfoUtil.getWebViewUserAgent(context))
                .put("ifa", config.getGaid())
                .put("lmt", config.getRestrictAdTracking());
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("imp", new JSONArray().put(imp))
                .put("app", app)
                .put("device", device)
                .put("test", config.isTest() ? 1 : 0);
    }

    /**
     * Reads the first bid, or null when the reply holds no seatbid: title, image and data
     * assets, the link with its click trackers, impression trackers, and the loss URL as error
     * tracker.
     */
    private AdData parseBid(String body) throws Exception {
        // A body that is not JSON throws, giving code 0; a seatbid that is missing, not an array
        // or empty means no bid.
        JSONArray seatbid = new JSONObject(body).optJSONArray("seatbid");
        if (seatbid == null || seatbid.length() == 0) {
            return null;
        }
        // Only the first seat's first bid is read. A seat with an empty or missing bid array
        // throws instead of returning null, so it ends as code 0, not as no bid.
        JSONObject bid = seatbid.getJSONObject(0).getJSONArray("bid").getJSONObject(0);
        // adm is itself a JSON string, parsed a second time, and it must hold a native object.
        JSONObject nativeAd = new JSONObject(bid.getString("adm")).getJSONObject("native");
        AdData adData = new AdData();
        // A bid without a price gets 0.
        adData.setPrice(bid.optDouble("price", 0));
        JSONArray assets = nativeAd.getJSONArray("assets");
        // Each asset counts only as the first of title, img or data that it has. Later titles or
        // data overwrite earlier ones, while every image is appended.
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (asset.has("title")) {
                adData.setAdTitle(asset.getJSONObject("title").optString("text"));
            } else if (asset.has("img")) {
                JSONObject img = asset.getJSONObject("img");
                // The image url is required; a missing w or h becomes 0.
                adData.getImageAds().add(new AdData.Image(img.getString("url"), img.optInt("w"), img.optInt("h")));
            } else if (asset.has("data")) {
                adData.setAdDescription(asset.getJSONObject("data").optString("value"));
            }
        }
        // A native ad without any image is rejected, which loadAd reports as code 0 with "bad
        // response: no image".
        if (adData.getImageAds().isEmpty()) {
            throw new IllegalArgumentException("no image");
        }
        // The link object is required; a link with no url leaves the click URL empty.
        JSONObject link = nativeAd.getJSONObject("link");
        adData.setClickUrl(link.optString("url"));
        addAll(adData.getClickTrackers(), link.optJSONArray("clicktrackers"));
        addAll(adData.getImpressionTrackers(), nativeAd.optJSONArray("imptrackers"));
        // The loss URL, when present, is the only error tracker added.
        if (bid.has("lurl")) {
            adData.getErrorTrackers().add(bid.getString("lurl"));
        }
        return adData;
    }

    /**
     * A null array adds nothing; each entry is added as a string through optString.
     */
    private static void addAll(List<String> to, JSONArray from) {
        for (int i = 0; from != null && i < from.length(); i++) {
            to.add(from.optString(i));
        }
    }
}
