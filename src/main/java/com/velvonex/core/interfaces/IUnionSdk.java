/*
 * Defines the entry points the game calls: init, login and logout, upload of role data, payment
 * and exit, each reporting back through the callback passed in. onLoginRsp hands the SDK the user
 * that login produced.
 */
package com.velvonex.core.interfaces;

import android.app.Activity;
import android.content.Context;

import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.server.login.LoginResponse;

import org.json.JSONObject;

/**
 * What the game calls on the SDK.
 */
public interface IUnionSdk {

    void setLogoutCallBack(UnionCallBack unionCallBack);

    void init(Context context, UnionCallBack unionCallBack);

    void login(Context context, UnionCallBack<LoginResponse> unionCallBack);

    void onLoginRsp(Context context, UnionUserInfo userInfo);

    /**
     * Varargs, so the caller may leave out the inner logout callbacks.
     */
    void logout(Context context, UnionCallBack... logoutInnerCallback);

    void uploadUserData(Activity context, JSONObject params);

    void pay(Context context, PayInfo payInfo, UnionCallBack unionCallBack);

    void exit(Context context, ExitCallBack exitCallBack);
}
