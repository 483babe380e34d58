/*
 * Process-wide holder of the game's app id and channel, which init reads from the manifest
 * meta-data, and of the role the game last reported. The reporters read the app id on every
 * request, so init must run before the first report or the id is still null.
 */
package com.velvonex.core.common.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velvonex.core.utils.LogUtil;

/**
 * The game's app id and channel, from the meta-data VELVONEX_APP_ID and VELVONEX_CHANNEL of the
 * manifest, and the role the game last reported.
 */
public class SdkInfo {

    private static SdkInfo sInstance;

    private String appId;

    private String unionChannel;

    private JhGameInfo roleInfo;

    private SdkInfo() {
    }

    public static SdkInfo getInstance() {
        if (sInstance == null) {
            sInstance = new SdkInfo();
        }
        return sInstance;
    }

    public void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // String.valueOf turns a missing key into the text "null" rather than null, and a
                // numeric meta-data value into its decimal text.
                appId = String.valueOf(metaData.get("VELVONEX_APP_ID"));
                unionChannel = String.valueOf(metaData.get("VELVONEX_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, both ids keep their previous values, which are null on a
            // first call.
            LogUtil.e(e.toString());
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getUnionChannel() {
        return unionChannel;
    }

    public JhGameInfo getRoleInfo() {
        return roleInfo;
    }

    public void setRoleInfo(JhGameInfo roleInfo) {
        this.roleInfo = roleInfo;
    }
}
