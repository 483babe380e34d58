/*
 * WebView that sets itself up in every constructor through initWebview. That setup covers
 * JavaScript, DOM storage, cookies, the user-center JS bridge, a chrome client and URL routing.
 * tel: and weixin: links go to outside apps, http(s) links to another host open in the browser,
 * and everything else loads in place. A main-frame load error hides the view and, if an offline
 * image and reload button were set, shows them. A reload click loads the failed URL again and
 * swaps the views back. Results the host activity receives must be forwarded through
 * onActivityResult for the chrome client to see them.
 */
package com.velvonex.usercenter.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.velvonex.core.client.UserCenterChromeClient;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;

public class BaseWebView extends WebView {

    private UserCenterChromeClient userCenterChromeClient;

    private UnionUserInfo userInfo;

    private ImageView noNetIv;

    private Button reloadBtn;

    /**
     * The last main-frame URL that failed; the reload button loads it, and it is null until an
     * error has been recorded.
     */
    private String failingUrl;

    public Button getReloadBtn() {
        return reloadBtn;
    }

    public void setReloadBtn(Button reloadBtn) {
        this.reloadBtn = reloadBtn;
    }

    public ImageView getNoNetIv() {
        return noNetIv;
    }

    public void setNoNetIv(ImageView noNetIv) {
        this.noNetIv = noNetIv;
    }

    /**
     * This getter and setter read and write the same field as getNoNetIv and setNoNetIv; the error
     * handlers use this pair.
     */
    public ImageView getImageView() {
        return noNetIv;
    }

    public void setImageView(ImageView imageView) {
        this.noNetIv = imageView;
    }

    public BaseWebView(Context context) {
        super(context);
        initWebview();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebview();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebview();
    }


    public void setUserInfo(UnionUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UnionUserInfo getUserInfo() {
        return userInfo;
    }

    private void initWebview() {
        // The bridge gets a reference to this view and is added before any page loads, so pages
        // see it under INTERFACE_NAME from the first load.
        UserCenterJsInterface jsInterface = new UserCenterJsInterface();
        jsInterface.setWebView(this);
        addJavascriptInterface(jsInterface, UserCenterJsInterface.INTERFACE_NAME);

        WebSettings webSettings = getSettings();

        CookieManager cookieManager = CookieManager.getInstance();

        // CookieManager is a process-wide singleton, so this turns on cookie acceptance for every
        // WebView in the app.
        cookieManager.setAcceptCookie(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // File URLs may load, but pages from file URLs are kept from reading other files or other
        // origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 可调试的构建才开启WebView远程调试
            if (0 != (getContext().getApplicationInfo().flags &
                            ApplicationInfo.FLAG_DEBUGGABLE)) {
                setWebContentsDebuggingEnabled(true);
            }
        }
        userCenterChromeClient = UserCenterChromeClient.getInstance(getContext());
        setWebChromeClient(userCenterChromeClient);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("shouldOverrideUrlLoading = " + url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } else if (url.startsWith("weixin:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        UiUtil.showShortToast(getContext(), "请先安装微信");
                        e.printStackTrace();
                        return true;
                    }
                } else if (!isOwnSite(view, url)) {
                    UiUtil.jumpToBrowser(getContext(), url);
                    return true;
                }
                // Returning false lets the WebView load every other URL of the page's own site itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogUtil.d("shouldOverrideUrlLoading = " + request.getUrl()
                            .toString());
                    String url = request.getUrl().toString();
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext()
                                .startActivity(intent);
                        return true;
                    } else if (url.startsWith("weixin:")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getContext().startActivity(intent);
                            return true;
                        } catch (Exception e) {
                            UiUtil.showShortToast(getContext(), "请先安装微信");
                            e.printStackTrace();
                            return true;
                        }
                    } else if (!isOwnSite(view, url)) {
                        UiUtil.jumpToBrowser(getContext(), url);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // A failed image or script leaves the page shown; only the page itself failing does not.
                if (!request.isForMainFrame()) {
                    return;
                }
                // The failing URL is kept only where WebResourceRequest.getUrl exists; otherwise
                // failingUrl keeps its previous value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    LogUtil.d("request++++++++++++++++++++" + request.getUrl()
                            .toString());
                    failingUrl = request.getUrl().toString();
                }

                // The web view hides even when no offline image was set. When an image is set, the
                // reload button must be set as well, because it is used without a null check.
                setVisibility(GONE);
                if (getImageView() != null) {
                    getImageView().setVisibility(VISIBLE);
                    getReloadBtn().setVisibility(VISIBLE);
                    initListener();
                }
                // On newer platforms the base implementation forwards main-frame errors to the
                // legacy overload below, which records the URL and sets the same views again.
                super.onReceivedError(view, request, error);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
                LogUtil.d("failingUrl++++++++++++++++++++" + failingUrl);

                // Qualified with the outer class because the parameter of the same name hides the
                // field.
                BaseWebView.this.failingUrl = failingUrl;

                setVisibility(GONE);
                if (getImageView() != null) {
                    getImageView().setVisibility(VISIBLE);
                    getReloadBtn().setVisibility(VISIBLE);
                    initListener();
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

    }

    /**
     * Web links to another host open in the browser, so that only the pages' own site reaches the
     * bridge.
     */
    private static boolean isOwnSite(WebView view, String url) {
        // Returns true when the page has no URL yet, when the link is not http or https, or when
        // both hosts match. For a page on host A, a link to host B gives false and goes to the
        // browser, while a link to host A gives true and loads in place.
        Uri uri = Uri.parse(url);
        return view.getUrl() == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                || TextUtils.equals(uri.getHost(), Uri.parse(view.getUrl()).getHost());
    }

    private void initListener() {
        // Replaced on each error. The click reads failingUrl at click time, so it loads the latest
        // failure. INVISIBLE keeps the image and button's layout space, unlike GONE.
        getReloadBtn().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUrl(failingUrl);
                setVisibility(VISIBLE);
                getImageView().setVisibility(INVISIBLE);
                getReloadBtn().setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chrome client is created in initWebview, so this works once any constructor has run.
        userCenterChromeClient.onActivityResult(requestCode, resultCode, data);
    }

}
