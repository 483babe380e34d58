/*
 * Shows the anti-addiction web page in a BaseWebView given the current user's info, and lets the
 * user leave according to the authType extra. Weak auth (1, also the default) shows the close
 * button and allows back. Strong auth (2) hides the close button and ignores back, so the page can
 * still close through a broadcast with the real-name action. The receiver for that broadcast is
 * registered in onCreate and removed in onDestroy.
 */
package com.velvonex.usercenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.darkhorse_res.R;

public class AddicationActivity extends FragmentActivity {

    private ImageView imgClose;

    private BaseWebView webView;

    private FinishBroadCastReceiver mReceiver;

    private static final int WEAK_AUTH = 1;
    private static final int STRONG_AUTH = 2;

    private int authType = WEAK_AUTH;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.darkhorse_activity_addication);

        if (getIntent() != null) {
            // An intent without the extra keeps WEAK_AUTH; a value other than 1 or 2 is kept as
            // is.
            authType = getIntent().getIntExtra("authType", WEAK_AUTH);
        }

        webView = findViewById(R.id.darkhorse_web_addication);
        // The user info is handed to the web view before the page load starts.
        webView.setUserInfo(UnionSDK.getInstance().getUserInfo());
        webView.loadUrl("https://authorize.sdk-host.example/v1/userCenter/addictionUI?from=android");

        imgClose = findViewById(R.id.darkhorse_img_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Any authType other than 1 or 2 touches neither branch, so the close button keeps the
        // visibility set in the layout.
        if (authType == WEAK_AUTH) {
            imgClose.setVisibility(View.VISIBLE);
        } else if (authType == STRONG_AUTH) {
            imgClose.setVisibility(View.GONE);
        }

        registerReceiver();
    }

    /**
     * 注册防沉迷页面跳转的broacaseReceiver
     */
    private void registerReceiver() {
        // The filter matches only the real-name action, and the receiver stays registered for the
        // activity's whole life.
        mReceiver = new FinishBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com_rn_real_name_action");
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 反注册防沉迷页面跳转的broacaseReceiver
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            // mReceiver is only null if onCreate did not get this far, so the check avoids
            // unregistering a receiver that was never registered.
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Under strong auth the back key is swallowed entirely; the close button is hidden too, so
        // the broadcast path is what finishes the page.
        if (authType == STRONG_AUTH) {

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * 关闭防沉迷页面的广播接收器
     */
    private class FinishBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("FinishBroadCastReceiver:" + action);
            // finish is called without setResult, so whatever started this activity gets the
            // default result code.
            if (!TextUtils.isEmpty(action) && action.equals("com_rn_real_name_action")) {
                finish();
            }
        }
    }
}
