package com.velvonex.core.common.bean;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * What the SDK reports about the device and the app.
 */
public class DeviceInfo {

    private static DeviceInfo sInstance;

    private final Map<String, String> extraData = new HashMap<>();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfo();
        }
        return sInstance;
    }

    public void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        extraData.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        extraData.put("brand", Build.BRAND);
        extraData.put("model", Build.MODEL);
        extraData.put("os_version", Build.VERSION.RELEASE);
        extraData.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        extraData.put("package_name", context.getPackageName());
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }

    /** The game's activity is gone: what was read from it is read again at the next init. */
    public void onDestroy(Activity activity) {
        extraData.clear();
    }
}
