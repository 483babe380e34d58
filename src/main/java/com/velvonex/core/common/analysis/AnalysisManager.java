/*
 * Sends play statistics as named events to one analysis endpoint. login, onResume, onPause and
 * payComplete each build a map of their own fields and hand it to send. send adds the event name,
 * the app id and, when a user is logged in, the user id and access token, then posts the map
 * without waiting for an answer. onResume and onPause share the static resume time, so played
 * seconds are reported only for a pause that follows a resume, and a second pause without a resume
 * carries no play_time.
 */
package com.velvonex.core.common.analysis;

import android.app.Activity;
import android.os.SystemClock;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.utils.HttpUtil;
import com.velvonex.core.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Play statistics sent to the analysis server as named events: login, resume and pause of the
 * game (with the seconds played between them), and completed payments.
 */
public class AnalysisManager {

    /**
     * Every event from this class goes to this one URL; the event name travels in the body, not in
     * the path.
     */
    private static final String EVENT_URL = "https://api.sdk.example/v1/analysis/event";

    // When the game last came to the front; 0 while it is not in front. Shared by all instances.
    private static long sResumeTime;

    /**
     * Each call makes a new object; that costs nothing here because the class's only field, the
     * resume time, is static.
     */
    public static AnalysisManager newInstance() {
        return new AnalysisManager();
    }

    public void login(String loginType) {
        Map<String, Object> params = new HashMap<>();
        params.put("login_type", loginType);
        send("login", params);
    }

    public void onResume(Activity activity) {
        // elapsedRealtime counts from boot, including deep sleep, so setting the wall clock does
        // not distort the played time.
        sResumeTime = SystemClock.elapsedRealtime();
        Map<String, Object> params = new HashMap<>();
        params.put("page", activity.getClass().getName());
        send("resume", params);
    }

    public void onPause(Activity activity) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", activity.getClass().getName());
        if (sResumeTime > 0) {
            // Example: a resume at 10 000 ms and a pause at 75 500 ms give 65 500 / 1000 = 65
            // seconds, with the remainder dropped by long division.
            params.put("play_time", (SystemClock.elapsedRealtime() - sResumeTime) / 1000);
            // Resetting to 0 keeps a repeated pause from counting the same span twice.
            sResumeTime = 0;
        }
        send("pause", params);
    }

    public void payComplete(PayInfo payInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("cp_order_id", payInfo.getCp_order_id());
        params.put("product_id", payInfo.getProduct_id());
        params.put("product_name", payInfo.getProduct_name());
        params.put("total_charge", payInfo.getTotal_charge());
        params.put("pay_type", payInfo.getPay_type());
        send("pay_complete", params);
    }

    private void send(final String event, Map<String, Object> params) {
        // The shared keys are written after the caller's own, so a caller field with the same name
        // is overwritten.
        params.put("event", event);
        params.put("app_id", SdkInfo.getInstance().getAppId());
        UnionUserInfo userInfo = UnionSDK.getInstance().getUserInfo();
        if (userInfo != null) {
            params.put("union_user_id", userInfo.getUnion_user_id());
            params.put("access_token", userInfo.getAccess_token());
        }
        // A failure is only logged and the event is not retried.
        HttpUtil.getInstance().post(EVENT_URL, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w("analysis " + event + " failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read only to log it; close then releases the response.
                LogUtil.d("analysis " + event + " = " + response.body().string());
                response.close();
            }
        });
    }
}
