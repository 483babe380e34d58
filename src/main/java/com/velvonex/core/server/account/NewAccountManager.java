/*
 * Wraps AccountHttpHelper requests for the login pages. Each method builds the parameter map,
 * makes the request, and posts the page's callback to the main thread through UiUtil.runOnMain so
 * the page can update its views. login also writes to UserDao before the page's success callback
 * runs, so the stored account list and the current account are updated first.
 */
package com.velvonex.core.server.account;

import android.content.Context;

import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.httpServer.AccountHttpHelper;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录页面使用的账号接口；结果回到主线程
 */
public class NewAccountManager {

    public interface OnServerResponseCallback {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * 用密码或自动登录token登录；成功后保存账号、密码、token（授权码即下次的自动登录token）及当前账号
     */
    public static void login(Context context, final UserInfo userInfo, int loginType, final UnionCallBack<LoginResponse> unionCallBack) {
        // The application context keeps the static DAO from holding on to the page's activity.
        final UserDao userDao = UserDao.getInstance(context.getApplicationContext());
        final String account = userInfo.getUserAccount();
        Map<String, Object> params = new HashMap<>();
        params.put("union_user_account", account);
        // Only the exact value TRUE selects the token; any other isAuto value sends the password
        // instead.
        if (userInfo.getIsAuto() == UserInfo.TRUE) {
            params.put("auto_token", userInfo.getAutoToken());
        } else {
            params.put("union_password", userInfo.getPassword());
        }
        params.put("login_type", loginType);
        AccountHttpHelper.getInstance().login(params, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(final LoginResponse loginResponse) {
                // The password column is overwritten with whatever this UserInfo holds, so an
                // automatic login without a password clears the stored one; the new authorize code
                // becomes the next auto token.
                userDao.save(account, userInfo.getPassword(), loginResponse.getAuthorizeCode());
                // The account is marked current only after its own row is saved.
                userDao.saveCur(account);
                // The account name is what the page shows as the user's name.
                loginResponse.setUserShowName(account);
                UiUtil.runOnMain(() -> unionCallBack.onSuccess(loginResponse));
            }

            @Override
            public void onFailure(final String msg) {
                LogUtil.d("login onFailure " + msg);
                UiUtil.runOnMain(() -> unionCallBack.onFailure(msg));
            }
        });
    }

    /**
     * @param unionCallBack true when the account has NO phone bound
     */
    public static void checkBindTel(String account, String token, final UnionCallBack<Boolean> unionCallBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("union_user_account", account);
        params.put("auto_token", token);
        AccountHttpHelper.getInstance().checkBindTel(params, new UnionCallBack<Boolean>() {
            @Override
            public void onSuccess(final Boolean bound) {
                // Inverts the server's answer; for example, bound true becomes false for the
                // caller.
                UiUtil.runOnMain(() -> unionCallBack.onSuccess(!bound));
            }

            @Override
            public void onFailure(final String msg) {
                UiUtil.runOnMain(() -> unionCallBack.onFailure(msg));
            }
        });
    }

    /**
     * smsType is passed unchanged as sms_type, and neither argument is checked here.
     */
    public static void requestVerifyCode(String phone, String smsType, final OnServerResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("sms_type", smsType);
        AccountHttpHelper.getInstance().requestSMSCode(params, new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The success value is dropped; the page learns only that the request succeeded.
                UiUtil.runOnMain(callback::onSuccess);
            }

            @Override
            public void onFailure(final String msg) {
                UiUtil.runOnMain(() -> callback.onFailure(msg));
            }
        });
    }
}
