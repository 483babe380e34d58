/*
 * Tests BaseWebView and the JS bridge object it registers under "UnionSDK". Each web view is
 * inflated from the user-center page layout and given its fallback image, reload button and user.
 * Bridge methods are called directly on the test or a named thread, and WebViewClient callbacks
 * are driven through the shadow. Started activities, toasts, the clipboard and stored preferences
 * are then inspected. File-chooser results go through sdk.onActivityResult back to the chooser's
 * callback.
 */
package com.velvonex.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.velvonex.core.client.UserCenterChromeClient;
import com.velvonex.core.db.AnalysisEventDao;
import com.velvonex.core.server.account.VariableStatusCache;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.usercenter.ui.AddicationActivity;
import com.velvonex.usercenter.ui.BaseWebView;
import com.velvonex.usercenter.ui.UserCenterJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest extends UcTestBase {

    /**
     * Root of the most recently inflated page. web() replaces it on each call, so it refers to the
     * last web view built.
     */
    private View page;

    private BaseWebView web() {
        // A new page is inflated on every call. Tests that need the fallback image or the reload
        // button must use the page from their latest web() call.
        page = LayoutInflater.from(activity).inflate(R.layout.dalan_uc_viewpager_webview, null);
        BaseWebView web = (BaseWebView) page.findViewById(R.id.dalan_uc_wb);
        web.setImageView((ImageView) page.findViewById(R.id.dalan_uc_iv_no_net));
        web.setReloadBtn((Button) page.findViewById(R.id.dalan_uc_btn_reload));
        web.setUserInfo(user);
        return web;
    }

    private UserCenterJsInterface js(BaseWebView web) {
        return (UserCenterJsInterface) shadowOf(web).getJavascriptInterface("UnionSDK");
    }

    @Test
    public void errorShowsFallbackAndReloadLoadsFailingPage() {
        BaseWebView web = web();
        String url = server.baseUrl() + "/page/gift";
        // A dynamic proxy answers getUrl with the page url plus ".png" and every other method with
        // false. It stands for a failed image request, which must leave the web view visible.
        WebResourceRequest icon = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url + ".png") : false);
        shadowOf(web).getWebViewClient().onReceivedError(web, icon, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The older error callback with code -2 for the page itself hides the web view and shows
        // the no-network image.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net", url);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.dalan_uc_iv_no_net).getVisibility());
        // Reload must load the url that failed, show the web view again and make the reload button
        // INVISIBLE.
        page.findViewById(R.id.dalan_uc_btn_reload).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.dalan_uc_btn_reload).getVisibility());
    }

    @Test
    public void telAndWeixinLinksGoToApps() {
        BaseWebView web = web();
        WebViewClient client = shadowOf(web).getWebViewClient();
        web.loadUrl(server.baseUrl() + "/page/gift");
        // A url on the loaded page's server stays in the web view (false). Another host and tel:
        // are handed to a VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(web, server.baseUrl() + "/page/account"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());
        // With checkActivities on, starting an activity nothing resolves fails. So the weixin link
        // ends in the install toast instead of an intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/chat"));
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bridgeGivesInfoAndRecordsEvents() throws Exception {
        sdk.onLoginRsp(activity, user);
        UserCenterJsInterface js = js(web());
        assertTrue(js.getUserInfo().contains("\"union_app_id\":\"10001\""));
        assertTrue(js.getDeviceInfo().contains("\"package_name\""));
        assertTrue(js.getAddicaionInfo().contains(user.getAccess_token()));
        // Role data uploaded through the SDK must show up in the bridge's game info as role_name.
        sdk.uploadUserData(activity, new org.json.JSONObject().put("action", 1).put("roleName", "Mage"));
        assertTrue(js.getGameInfo().contains("\"role_name\":\"Mage\""));

        // With the flag set, only the first sdk_recharge_init is recorded. Equal first and last
        // indexes mean no more than one copy is stored.
        VariableStatusCache.needUploadPayInit = true;
        js.uploadData("sdk_recharge_init");
        js.uploadData("sdk_recharge_init");
        js.uploadData("sdk_user_gift_open");
        List<String> events = AnalysisEventDao.getInstance(activity).findAll();
        assertEquals(events.indexOf("sdk_recharge_init"), events.lastIndexOf("sdk_recharge_init"));
        assertTrue(events.contains("sdk_user_gift_open"));

        js.copyText("GIFT-123");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-123", cm.getPrimaryClip().getItemAt(0).getText().toString());
        js.jumpToBrowser("https://b.example/");
        assertEquals(Uri.parse("https://b.example/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bridgeLogsOutAndOpensRealName() throws Exception {
        sdk.onLoginRsp(activity, user);
        View floatBtn = activity.getWindow().getDecorView().findViewById(R.id.dalan_uc_float_btn);
        assertTrue(floatBtn.isShown());
        UserCenterJsInterface js = js(web());
        // the page's script calls the bridge on the WebView's own thread
        Thread bridge = new Thread(() -> js.logout("已退出"), "JavaBridge");
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logouts);
        assertTrue(logoutOnMain);
        assertFalse(floatBtn.isShown());
        assertFalse(PreferenceUtil.getBoolean(activity, "is_login"));
        // backToLogin is expected to log out as well, which takes the count from 1 to 2.
        js.backToLogin("请重新登录");
        assertEquals(2, logouts);
        js.invokeRealName();
        Intent realName = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddicationActivity.class.getName(), realName.getComponent().getClassName());
        // Builds the real-name page from the intent the bridge started, so it gets the same
        // extras.
        AddicationActivity page = Robolectric.buildActivity(AddicationActivity.class, realName).setup().get();
        assertTrue(js.getUserInfo().contains(user.getUnion_user_id()));
        // the real-name page's own script answers through its own web view
        UserCenterJsInterface pageJs = js((BaseWebView) page.findViewById(R.id.darkhorse_web_addication));
        // A callback with 0 leaves the page open. With 1 it finishes and returns RESULT_OK.
        pageJs.realNameCallback(0);
        assertFalse(page.isFinishing());
        pageJs.realNameCallback(1);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void fileChooserGivesPickedFileOrNothing() {
        // Starts as "none" so a null delivered by a cancel can be told apart from no delivery at
        // all.
        final Object[] got = {"none"};
        UserCenterChromeClient.getInstance(activity).onShowFileChooser(web(), value -> got[0] = value, null);
        assertEquals(UserCenterChromeClient.FILE_CHOOSER_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        Uri picked = Uri.parse("content://media/1");
        // The picked file comes back as a one-element Uri array, routed through the SDK's
        // onActivityResult by FILE_CHOOSER_REQUEST_CODE.
        sdk.onActivityResult(UserCenterChromeClient.FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, ((Uri[]) got[0])[0]);
        // the result is the chooser's only, not the notice's that resumes login
        assertNull(shadowOf(activity).getNextStartedActivity());
        got[0] = "none";
        UserCenterChromeClient.getInstance(activity).onShowFileChooser(web(), value -> got[0] = value, null);
        // A cancel with no data must deliver null to the callback.
        sdk.onActivityResult(UserCenterChromeClient.FILE_CHOOSER_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
