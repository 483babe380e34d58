package com.velvonex.core.server.login;

import android.content.Context;
import android.text.TextUtils;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;

/**
 * 登录结果交给游戏；成功时置登录标识 "is_login"（悬浮窗据此显示）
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
     * 首次进入：本机还没有登录成功过的当前账号
     */
    public static boolean isFirstIn(Context context) {
        return TextUtils.isEmpty(UserDao.getInstance(context.getApplicationContext()).findPassword("cur"));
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
            if (context != null) {
                PreferenceUtil.putBoolean(context, "is_login", true);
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
