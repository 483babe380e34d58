package com.velvonex.usercenter.util;

import java.util.Map;

import okhttp3.Callback;

/**
 * Form posts of the user centre, on the SDK's shared client.
 */
public class HttpUtil {

    private static HttpUtil sInstance;

    private HttpUtil() {
    }

    public static HttpUtil getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtil();
        }
        return sInstance;
    }

    public void post(String url, Map<String, Object> params, Callback callback) {
        com.velvonex.core.utils.HttpUtil.getInstance().post(url, params, callback);
    }
}
