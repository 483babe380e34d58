/*
 * On each call, checks whether the bundle file exists in the app's assets and reports the result
 * synchronously through the callback on the calling thread.
 */
package com.velvonex.core.react;

import android.content.Context;

import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.LogUtil;

import java.io.IOException;

/**
 * Finds the React bundle the app ships in its assets. onSuccess gives its asset path; onFailure
 * means there is none.
 */
public class BundleManager {

    private static final String BUNDLE_ASSET = "index.android.bundle";

    private static BundleManager sInstance;

    public static synchronized BundleManager getInstance() {
        if (sInstance == null) {
            sInstance = new BundleManager();
        }
        return sInstance;
    }

    public void init(Context context, UnionCallBack<String> callBack) {
        boolean found;
        try {
            // Opening and closing the asset is only an existence test; any IOException, a missing
            // file included, counts as not found.
            context.getAssets().open(BUNDLE_ASSET).close();
            found = true;
        } catch (IOException e) {
            found = false;
        }
        LogUtil.d("BundleManager " + BUNDLE_ASSET + " found: " + found);
        if (found) {
            callBack.onSuccess("assets://" + BUNDLE_ASSET);
        } else {
            callBack.onFailure("no " + BUNDLE_ASSET + " in assets");
        }
    }
}
