package com.velvonex.core.react;

import android.app.Activity;
import android.content.res.Configuration;

import com.facebook.react.MyReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.LogUtil;

/**
 * Native side of the React pages: what it is told goes to JS as device events through the React
 * context of the last React activity given to init. The login values are kept, and sent again to
 * each new React page, because they are usually set before that page starts.
 */
public class NativeLogic {

    /** Whether the React page may be left with the back key. */
    public static boolean sCanGoback = false;

    private static NativeLogic sInstance;

    private ReactContext mReactContext;
    private String mAccessToken;
    private String mLoginAccount;
    private String mUserShowName;
    private LoginResponse mResultResponse;

    public static synchronized NativeLogic getInstance() {
        if (sInstance == null) {
            sInstance = new NativeLogic();
        }
        return sInstance;
    }

    public void init(Activity activity) {
        if (activity instanceof MyReactActivity) {
            mReactContext = ((MyReactActivity) activity).getCurrentReactContext();
        }
        if (mAccessToken != null) {
            sendEvent("loginResp", mAccessToken);
        }
        if (mLoginAccount != null) {
            sendEvent("loginAccount", mLoginAccount);
        }
        if (mUserShowName != null) {
            sendEvent("userShowName", mUserShowName);
        }
        if (mResultResponse != null) {
            sendEvent("loginResult", new Gson().toJson(mResultResponse));
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        sendEvent("configurationChanged", newConfig.orientation);
    }

    public void onLoginResp(String accessToken) {
        mAccessToken = accessToken;
        sendEvent("loginResp", accessToken);
    }

    public void passVerifiLogin() {
        sendEvent("passVerifiLogin", null);
    }

    public void passVerifiRegister() {
        sendEvent("passVerifiRegister", null);
    }

    public void setLoginAccount(String account) {
        mLoginAccount = account;
        sendEvent("loginAccount", account);
    }

    public void setUserShowName(String userShowName) {
        mUserShowName = userShowName;
        sendEvent("userShowName", userShowName);
    }

    public void setResultResponse(LoginResponse response) {
        mResultResponse = response;
        sendEvent("loginResult", new Gson().toJson(response));
    }

    private void sendEvent(String eventName, Object data) {
        if (mReactContext == null) {
            LogUtil.d("NativeLogic no React page yet, not sent: " + eventName);
            return;
        }
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
    }
}
