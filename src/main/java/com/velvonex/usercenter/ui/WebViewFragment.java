package com.velvonex.usercenter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvonex.darkhorse_res.R;

/**
 * One tab page of UserCenterActivity: a BaseWebView showing the tab's url, with the no-net image
 * and reload button for a failed load.
 */
public class WebViewFragment extends Fragment {

    private String url;

    private BaseWebView webView;

    public WebViewFragment() {
    }

    /** A changed url is loaded at once when the page already exists, else when it is created. */
    public void setUrl(String url) {
        boolean changed = url != null && !url.equals(this.url);
        this.url = url;
        if (changed && webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dalan_uc_viewpager_webview, container, false);
        webView = view.findViewById(R.id.dalan_uc_wb);
        webView.setImageView(view.findViewById(R.id.dalan_uc_iv_no_net));
        webView.setReloadBtn(view.findViewById(R.id.dalan_uc_btn_reload));
        if (getActivity() instanceof UserCenterActivity) {
            UserCenterActivity activity = (UserCenterActivity) getActivity();
            webView.setUserInfo(activity.getUserInfo());
            activity.setWebView(webView);
        }
        webView.loadUrl(url);
        return view;
    }

    /** The page shown again becomes the one the activity's back key steps back in. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && webView != null && getActivity() instanceof UserCenterActivity) {
            ((UserCenterActivity) getActivity()).setWebView(webView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
