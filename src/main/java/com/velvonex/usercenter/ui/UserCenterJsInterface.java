/*
 * Gives web-page JavaScript a bridge to the SDK: each @JavascriptInterface method can be called
 * from page script. Some return JSON strings of device, role, user or token data; others record
 * analytics events, copy text, open a browser, log out, start a payment through reflection, or
 * drive the real-name flow. Methods that use mWebView need setWebView called first. Logout,
 * back-to-login and real-name calls also dismiss the UserCenterDialog singleton when it is
 * showing.
 */
package com.velvonex.usercenter.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.DeviceInfo;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.db.AnalysisEventDao;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.VariableStatusCache;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.usercenter.widget.UserCenterDialog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterJsInterface {

	/**
	 * The name under which script reaches this object.
	 */
	public static final String INTERFACE_NAME = "UnionSDK"; // JS接口调用时所用的名称，可自定义，与WebView类绑定，接口类对象、JS接口名称
    private BaseWebView mWebView;
    /**
     * Set by the host and notified on every realNameCallback call, whatever the status.
     */
    private IRealNameCallback realNameCallback;

    void setWebView(BaseWebView webView) {
        mWebView = webView;
    }

    void setRealNameCallback(IRealNameCallback callback) {
        realNameCallback = callback;
    }


    @JavascriptInterface
    public String getDeviceInfo() {
        LogUtil.i("UserCenterJsInterface JS 调起 getDeviceInfo");
        String json = new Gson().toJson(DeviceInfo.getInstance().getExtraData());
        LogUtil.i("getDeviceInfo =  "  + json);
        return json;
    }

    @JavascriptInterface
    public String getGameInfo() {
        LogUtil.i("UserCenterJsInterface JS 调起 jhGameInfo");
        String json = new Gson().toJson(SdkInfo.getInstance().getRoleInfo());
        LogUtil.i("UserCenterJsInterface:" + json);
        return json;
    }

    @JavascriptInterface
    public String getUserInfo() {
        LogUtil.i("UserCenterJsInterface JS 调起 getUserInfo");
        // Takes the user info from the bound web view and stamps it with the current app id and
        // channel before serializing it.
        UnionUserInfo userInfo = mWebView.getUserInfo();
        userInfo.setUnion_app_id(SdkInfo.getInstance().getAppId());
        userInfo.setUnion_channel(SdkInfo.getInstance().getUnionChannel());
        String json = new Gson().toJson(userInfo);
        LogUtil.i("getUserInfo =  "  + json);
        return json;
    }

    @JavascriptInterface
    public void uploadData(String event) {
        try {
            // While the flag is set, one sdk_recharge_init event is skipped and the flag is
            // cleared; later ones are recorded like any other event.
            if ("sdk_recharge_init".equals(event) && VariableStatusCache.needUploadPayInit) {
                VariableStatusCache.needUploadPayInit = false;
                LogUtil.d("sdk_recharge_init 预加载不上报");
            } else {
                LogUtil.i("UserCenterJsInterface JS 调起 uploadData event = " + event);
                AnalysisEventDao analysisEventDao = AnalysisEventDao.getInstance(mWebView.getContext());
                analysisEventDao.add(event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void hideTabPoint(String event){
        LogUtil.i("UserCenterJsInterface JS 调起 hideTabPoint event = " + event);
        // No-op when no user center dialog instance exists.
        if (UserCenterDialog.getInstance() != null) {
            UserCenterDialog.getInstance().hideTabPoint(event);
        }
    }
    @JavascriptInterface
    public void logout(final String msg){
        LogUtil.i("UserCenterJsInterface JS 调起  logout");
        UserCenterDialog userCenterDialog = UserCenterDialog.getInstance();
        if (userCenterDialog != null && userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        UnionSDK.sLogoutInnerCallback.onSuccess(null);
        UiUtil.showShortToastOnUiThread(mWebView.getContext(), msg);
    }
    @JavascriptInterface
    public void backToLogin(final String msg){
        LogUtil.i("UserCenterJsInterface JS 调起 backToLogin");
        // Unlike logout, this also saves is_show_login_tab as true before running the same logout
        // steps.
        PreferenceUtil.putBoolean(UnionSDK.getInstance().getContext(), "is_show_login_tab", true);
        UserCenterDialog userCenterDialog = UserCenterDialog.getInstance();
        if (userCenterDialog != null && userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
        UnionSDK.sLogoutInnerCallback.onSuccess(null);
        UiUtil.showShortToastOnUiThread(mWebView.getContext(), msg);
    }
    @JavascriptInterface
    public void copyText(String text){
        LogUtil.i("UserCenterJsInterface JS 调起 copyText");
        ClipboardManager cm = (ClipboardManager) mWebView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", text);
        cm.setPrimaryClip(mClipData);
    }
    @JavascriptInterface
    public void jumpToBrowser(String url){
        LogUtil.i("UserCenterJsInterface JS 调起 jumpToBrowser");
        UiUtil.jumpToBrowser(mWebView.getContext(), url);
    }
    @JavascriptInterface
    public void invokePayTypeByUc(int type, String extra){
        LogUtil.i("PayJsInterface JS 调起  invokePayType  type: " + type + ", extra: " + extra);
        try {
            // PayManager is loaded by name at runtime. getInstance is static, so the receiver
            // passed to invoke is ignored. A missing class, a signature mismatch or an extra that
            // is not valid JSON ends in the catch below.
            Class<?> clazz = Class.forName("com.velvonex.core.server.pay.PayManager");
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
            Object payManager = getInstanceMethod.invoke(clazz);
            Method payPlatformMethod = clazz.getDeclaredMethod("payPlatform", new Class[]{Context.class, int.class, JSONObject.class, UnionCallBack.class});
            // The payment result is only logged and not passed back to the page.
            payPlatformMethod.invoke(payManager, mWebView.getContext(), type, new JSONObject(extra), new UnionCallBack() {
                @Override
                public void onSuccess(Object o) {
                    LogUtil.d("pay onSuccess");
                }

                @Override
                public void onFailure(String s) {
                    LogUtil.d("pay onFailure");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void invokeRealName(){
        LogUtil.i("UserCenterJsInterface JS 调起 invokeRealName");
        mWebView.getContext().startActivity(new Intent(mWebView.getContext(), AddicationActivity.class));
        UserCenterDialog userCenterDialog = UserCenterDialog.getInstance();
        if (userCenterDialog != null && userCenterDialog.isShowing()) {
            userCenterDialog.dismiss();
        }
    }
    @JavascriptInterface
    public void realNameCallback(int status){
        LogUtil.d("UserCenterJsInterface JS realNameCallback: " + status);
        if (realNameCallback != null) {
            realNameCallback.callback(status);
        }
        // Status 1 closes the activity with RESULT_OK, which requires the web view's context to be
        // an AddicationActivity.
        if (status == 1) {
            ((AddicationActivity) mWebView.getContext()).setResult(Activity.RESULT_OK);
            ((AddicationActivity) mWebView.getContext()).finish();
        }
    }

    @JavascriptInterface
    public String getAddicaionInfo() {
        // Returns JSON with accessToken and appId, or null if building the JSON throws.
        String accessToken = UnionSDK.getInstance().getUserInfo().getAccess_token();
        JSONObject jsonObject = new JSONObject();
        String s = null;
        try {
            jsonObject.put("accessToken", accessToken);
            jsonObject.put("appId", SdkInfo.getInstance().getAppId());
            s = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    public interface IRealNameCallback {
        void callback(int status);
    }

}
