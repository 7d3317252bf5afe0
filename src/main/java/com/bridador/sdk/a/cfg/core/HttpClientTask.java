/*
 * Sends one JSON POST off the main thread and reports the outcome to a listener. doInBackground
 * turns the body map into a JSON object, posts it with a UTF-8 JSON content type, and returns the
 * response text, or null on any exception. onPostExecute then calls onFailed or onSuccess. The
 * arguments passed to execute are ignored, because url and body come from the constructor.
 */
package com.bridador.sdk.a.cfg.core;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpClientTask extends AsyncTask<String, Void, String> {
    private final ResponseListener responseListener;
    private final String url;
    private final Map<String, Object> body;

    public HttpClientTask(String url, Map<String, Object> body, ResponseListener responseListener) {
        this.responseListener = responseListener;
        this.url = url;
        this.body = body;
    }

    public interface ResponseListener {
        void onSuccess(String res);

        void onFailed();
    }

    @Override
    protected String doInBackground(String... strings) {
        String result;
        // A new client is made for each request, and its connection manager is shut down in
        // finally whether the request succeeded or threw.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
            JSONObject requestJson = new JSONObject(body);
            String jsonString = requestJson.toString();
            // 将初始化的json字符串存入实体句柄
            StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
            // 给post对象设置实体化参数
            httpPost.setEntity(stringEntity);
            HttpResponse resp = httpClient.execute(httpPost);
            result = EntityUtils.toString(resp.getEntity(), "UTF-8");
        } catch (Exception e) {
            result = null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String res) {
        // The HTTP status is not checked. A null result from an exception or an empty body goes to
        // onFailed, and any other body goes to onSuccess.
        if (TextUtils.isEmpty(res)) {
            if (responseListener != null) {
                responseListener.onFailed();
            }
        } else {
            if (responseListener != null) {
                responseListener.onSuccess(res);
            }
        }

    }
}
