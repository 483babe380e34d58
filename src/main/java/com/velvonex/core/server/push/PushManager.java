/*
 * Fetches the current notice for this game's app id and stores its text in the SDK preferences
 * under NOTICE_INFO_KEY, from where getNoticeInfo reads it back. Fetch and read are separate
 * steps: a read made before the reply arrives returns whatever an earlier run stored.
 * sNoticeShowed is a plain static that this class never sets itself.
 */
package com.velvonex.core.server.push;

import android.content.Context;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.utils.BCallback;
import com.velvonex.core.utils.BHttpUtil;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 公告：初始化时向服务器获取，内容保存在偏好 "notice_info"，本次运行显示过后不再显示
 */
public class PushManager {

    public static final String NOTICE_INFO_KEY = "notice_info";

    //本次运行是否已显示过公告
    public static boolean sNoticeShowed = false;

    public PushManager() {
    }

    /**
     * @return the stored notice, "" when there is none, null before init
     */
    public String getNoticeInfo() {
        Context context = UnionSDK.getInstance().getContext();
        return context == null ? null : PreferenceUtil.getString(context, NOTICE_INFO_KEY);
    }

    /**
     * 获取本游戏当前的公告并保存；服务器没有公告时保存空串
     */
    public static void requestNotice(Context context) {
        // The application context is kept because the reply arrives later, when the passed
        // activity may already be gone.
        final Context appContext = context.getApplicationContext();
        Map<String, Object> params = new HashMap<>();
        params.put("app_id", SdkInfo.getInstance().getAppId());
        BHttpUtil.getInstance().post("https://api.sdk.example/v1/notice", params, new BCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optInt("ret") == 1) {
                        // A ret of 1 with no notice field stores "", which clears an older notice.
                        // If content is missing, getJSONObject throws and the catch only logs.
                        PreferenceUtil.putString(appContext, NOTICE_INFO_KEY, object.getJSONObject("content").optString("notice"));
                    } else {
                        LogUtil.w("requestNotice " + object.optString("msg"));
                    }
                } catch (JSONException e) {
                    LogUtil.e("requestNotice 数据解释错误 " + response);
                }
            }

            @Override
            public void onFailure(IOException e) {
                LogUtil.w("requestNotice 网络错误～ " + e);
            }
        });
    }
}
