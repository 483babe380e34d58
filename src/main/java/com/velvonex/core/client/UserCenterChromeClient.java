package com.velvonex.core.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velvonex.core.utils.LogUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Chrome client of the user centre's web pages, one per context. A page's file input opens the
 * system chooser from the page's activity; the activity's result, handed on to onActivityResult,
 * gives the page the picked file or nothing.
 */
public class UserCenterChromeClient extends WebChromeClient {

    public static final int FILE_CHOOSER_REQUEST_CODE = 10011;

    private static final Map<Context, UserCenterChromeClient> sInstances = new WeakHashMap<>();

    private ValueCallback<Uri[]> mFilePathCallback;

    private UserCenterChromeClient() {
    }

    public static synchronized UserCenterChromeClient getInstance(Context context) {
        UserCenterChromeClient client = sInstances.get(context);
        if (client == null) {
            client = new UserCenterChromeClient();
            sInstances.put(context, client);
        }
        return client;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (!(webView.getContext() instanceof Activity)) {
            return false;
        }
        // A chooser still open for an earlier input is answered with nothing first.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        ((Activity) webView.getContext()).startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_CHOOSER_REQUEST_CODE);
        return true;
    }

    /** Answers the waiting page once; later calls, or other request codes, do nothing. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || mFilePathCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        LogUtil.d("UserCenterChromeClient file chosen = " + uri);
        mFilePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        mFilePathCallback = null;
    }
}
