/*
 * Builds, on first use and under a lock, the OkHttpClient that every SDK request goes through,
 * with 15-second connect and read timeouts, and turns parameter maps into form bodies. The
 * instance post sends such a form asynchronously and passes OkHttp's callback through unchanged,
 * so that callback runs on OkHttp's thread.
 */
package com.velvonex.core.utils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Form posts to the SDK's servers. All HTTP helpers of the SDK share the one client made here.
 * When the system property "velvonex.server" names an origin, every request goes there with its
 * path and query kept.
 */
public class HttpUtil {

    private static HttpUtil sInstance;

    private static OkHttpClient sClient;

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtil();
        }
        return sInstance;
    }

    public static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // The property is read for each request, so setting it takes effect
                            // without rebuilding the client; a value that is not a valid http or
                            // https URL is ignored.
                            String server = System.getProperty("velvonex.server");
                            HttpUrl origin = server == null ? null : HttpUrl.parse(server);
                            if (origin != null) {
                                // Only scheme, host and port change. Any path in the property's
                                // URL is ignored, and if it gives no port, the default port for
                                // its scheme is used.
                                HttpUrl url = request.url().newBuilder()
                                        .scheme(origin.scheme()).host(origin.host()).port(origin.port()).build();
                                request = request.newBuilder().url(url).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
        }
        return sClient;
    }

    public static FormBody form(Map<String, Object> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are left out entirely; others are sent as String.valueOf text, so 6
                // goes as "6".
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return builder.build();
    }

    public void post(String url, Map<String, Object> params, Callback callback) {
        LogUtil.d("post " + url);
        Request request = new Request.Builder().url(url).post(form(params)).build();
        client().newCall(request).enqueue(callback);
    }
}
