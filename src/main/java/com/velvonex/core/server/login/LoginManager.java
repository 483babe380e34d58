/*
 * Wraps the game's login callback so that a successful login first marks the device in the SDK
 * preferences and only then reaches the game: "is_login" becomes true and "is_first_in" false,
 * which is the key isFirstIn reads. Failures are only logged and passed on. LoginInnerCallback is
 * a non-static inner class, so it is created through the singleton instance.
 */
package com.velvonex.core.server.login;

import android.content.Context;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;

/**
 * 登录结果交给游戏；成功时置登录标识 "is_login"（悬浮窗据此显示），并记下本机已登录过
 */
public class LoginManager {

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * 首次进入：本机还没有登录成功过
     */
    public static boolean isFirstIn(Context context) {
        // Defaults to true when the key was never written, so a fresh install counts as first in
        // until a login succeeds.
        return PreferenceUtil.getBoolean(context, "is_first_in", true);
    }

    public class LoginInnerCallback implements UnionCallBack<LoginResponse> {
        private final UnionCallBack<LoginResponse> mCallBack;

        public LoginInnerCallback(UnionCallBack<LoginResponse> unionCallBack) {
            mCallBack = unionCallBack;
        }

        @Override
        public void onSuccess(LoginResponse loginResponse) {
            LogUtil.d("login onSuccess " + loginResponse.getUnionUserAccount());
            Context context = UnionSDK.getInstance().getContext();
            // Without a context the two flags are skipped, but the game is still told of the
            // success.
            if (context != null) {
                PreferenceUtil.putBoolean(context, "is_login", true);
                PreferenceUtil.putBoolean(context, "is_first_in", false);
            }
            mCallBack.onSuccess(loginResponse);
        }

        @Override
        public void onFailure(String msg) {
            LogUtil.e("login onFailure " + msg);
            mCallBack.onFailure(msg);
        }
    }
}
