/*
 * Posts device and role reports to paths under one analysis host. uploadDeviceAppInfo sends the
 * collected device data together with the token, app id and channel. uploadRoleInfo sends the
 * user, the report type and, if the game has reported a role, that role's id, name, level and
 * server. Both go through post, which appends the path to the host and only logs the result. The
 * device data come from DeviceInfo's map, so they are empty until its init has run, or after its
 * onDestroy clears them.
 */
package com.velvonex.core.common.analysis;

import android.content.Context;

import com.velvonex.core.common.bean.DeviceInfo;
import com.velvonex.core.common.bean.JhGameInfo;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.utils.HttpUtil;
import com.velvonex.core.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reports to the SDK's own analysis server: the device and app after login, and the game's role
 * (created, entered a server, levelled up).
 */
public class OurAnalysisManager {

    private static final String HOST = "https://api.sdk.example/v1/analysis/";

    public static void uploadDeviceAppInfo(Context context, String accessToken) {
        Map<String, Object> params = new HashMap<>();
        // Device fields go in first, so the token, app id and channel written below take
        // precedence over any key with the same name.
        params.putAll(DeviceInfo.getInstance().getExtraData());
        params.put("access_token", accessToken);
        params.put("app_id", SdkInfo.getInstance().getAppId());
        params.put("union_channel", SdkInfo.getInstance().getUnionChannel());
        post("deviceAppInfo", params);
    }

    /** type is "create_role", "enter_server" or "upload_role"; the role is the one the game last reported. */
    public static void uploadRoleInfo(String userId, String accessToken, String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("union_user_id", userId);
        params.put("access_token", accessToken);
        params.put("type", type);
        params.put("app_id", SdkInfo.getInstance().getAppId());
        JhGameInfo role = SdkInfo.getInstance().getRoleInfo();
        // Without a reported role the request still goes out, carrying only the user, token, type
        // and app id.
        if (role != null) {
            params.put("role_id", role.getRole_id());
            params.put("role_name", role.getRole_name());
            params.put("role_level", role.getRole_level());
            params.put("server_id", role.getServer_id());
            params.put("server_name", role.getServer_name());
        }
        post("roleInfo", params);
    }

    private static void post(final String path, Map<String, Object> params) {
        // For example, path "roleInfo" posts to the host followed by roleInfo; the same path also
        // labels the log lines.
        HttpUtil.getInstance().post(HOST + path, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.w(path + " upload failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.d(path + " upload = " + response.body().string());
                response.close();
            }
        });
    }
}
