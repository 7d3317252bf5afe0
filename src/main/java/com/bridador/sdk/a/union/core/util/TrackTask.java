/*
 * Each trackUrls call starts one background thread that requests its URLs one after another. It
 * logs each status code or failure under the given log label.
 */
package com.bridador.sdk.a.union.core.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fires tracker URLs with GET, off the main thread, under the given user agent.
 */
public class TrackTask {
    private final String userAgent;

    public TrackTask(String userAgent) {
        this.userAgent = userAgent;
    }

    public void trackUrls(final List<String> urls, final String log) {
        // A null or empty list starts no thread.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // Each URL has its own try, so one failure does not stop the rest.
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setRequestProperty("User-Agent", userAgent);
                        // getResponseCode sends the request and waits for the status; the body is
                        // never read before disconnect.
                        BTUnionLog.i(log + " " + connection.getResponseCode() + " " + url);
                        connection.disconnect();
                    } catch (Exception e) {
                        BTUnionLog.e(log + " failed " + url, e);
                    }
                }
            }
        }).start();
    }
}
