/*
 * Sends POST requests through the shared HttpUtil client and reports back on the main thread. post
 * sends form fields or, when asked, one JSON object; postForImage sends form fields and hands over
 * the raw body bytes. Both read the body on OkHttp's worker thread, then switch threads and choose
 * by status: only 200 counts as success, and any other code becomes an IOException such as "HTTP
 * 404".
 */
package com.velvonex.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts whose answer is handed on as text or bytes: a 200 reply gives its body, any other
 * status or a transport error gives onFailure. Callbacks run on the main thread, because the
 * screens that call this touch their views in them.
 */
public class BHttpUtil {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static BHttpUtil sInstance;

    private BHttpUtil() {
    }

    public static BHttpUtil getInstance() {
        if (sInstance == null) {
            sInstance = new BHttpUtil();
        }
        return sInstance;
    }

    public void post(String url, Map<String, Object> params, final BCallback callback) {
        // Defaults to a form body, where null values are dropped by HttpUtil.form.
        post(url, false, params, callback);
    }

    /**
     * @param json true sends the params as one JSON object; arrays and objects among the values
     *             stay JSON.
     */
    public void post(String url, boolean json, Map<String, Object> params, final BCallback callback) {
        // In the JSON branch a null value is sent as the string "null" by String.valueOf, while
        // the form branch omits it.
        RequestBody body = json ? RequestBody.create(JSON, toJson(params).toString()) : HttpUtil.form(params);
        enqueue(url, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UiUtil.runOnMain(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, before the status is known; for a
                // non-200 reply it is read and then discarded.
                String string = response.body().string();
                int code = response.code();
                UiUtil.runOnMain(() -> {
                    // For example, a 500 reply carrying a JSON error body still reaches onFailure
                    // only as "HTTP 500".
                    if (code == 200) {
                        callback.onResponse(string);
                    } else {
                        callback.onFailure(new IOException("HTTP " + code));
                    }
                });
            }
        });
    }

    public void postForImage(String url, Map<String, Object> params, final PicCallback callback) {
        enqueue(url, HttpUtil.form(params), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                UiUtil.runOnMain(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                int code = response.code();
                UiUtil.runOnMain(() -> {
                    if (code == 200) {
                        callback.onResponse(bytes);
                    } else {
                        callback.onFailure(new IOException("HTTP " + code));
                    }
                });
            }
        });
    }

    private void enqueue(String url, RequestBody body, Callback callback) {
        LogUtil.d("post " + url);
        // Every request uses HttpUtil's shared client, so its timeouts and server override apply
        // here too.
        HttpUtil.client().newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    private static JSONObject toJson(Map<String, Object> params) {
        JSONObject object = new JSONObject();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                try {
                    Object value = entry.getValue();
                    // JSON-native values keep their type, so 5 stays 5 and true stays true;
                    // anything else, such as a Map, is sent as its toString text.
                    object.put(entry.getKey(), value instanceof JSONArray || value instanceof JSONObject
                            || value instanceof Number || value instanceof Boolean ? value : String.valueOf(value));
                } catch (JSONException e) {
                    // A pair that put rejects, such as one with a non-finite double, is logged and
                    // left out, and the rest are still sent.
                    LogUtil.e(e.toString());
                }
            }
        }
        return object;
    }
}
