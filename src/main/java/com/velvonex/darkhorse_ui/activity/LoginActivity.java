/*
 * Account-and-password login screen. It opens with the current account, and its saved password
 * unless the intent sets psdClear. Login builds a UserInfo for a manual login and hands it to
 * NewAccountManager. Success or failure is also passed to UnionSDK.sLoginInnerCallback when one is
 * set. One-key register chains two requests: fetch a generated account and password, then register
 * them. The pair is only filled into the fields, so the user still has to tap login.
 */
package com.velvonex.darkhorse_ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.httpServer.AccountHttpHelper;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.AccountVerifyManager;
import com.velvonex.core.server.account.NewAccountManager;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 账号密码登录页面；一键注册取得随机账号，注册后填入输入框
 */
public class LoginActivity extends BaseActivity {

    private EditText mEtAccount;
    private EditText mEtPassword;
    private Button mBtLogin;
    private Button mBtRegister;
    private UserDao mUserDao;

    @Override
    protected void initVariable() {
        setContentView(R.layout.darkhorse_activity_login);
        // UserDao is fetched here so initView can read the saved account in the next hook.
        mUserDao = UserDao.getInstance(this);
    }

    @Override
    protected void initView() {
        mEtAccount = findViewById(R.id.darkhorse_et_account);
        mEtPassword = findViewById(R.id.darkhorse_et_password);
        mBtLogin = findViewById(R.id.darkhorse_bt_login);
        mBtRegister = findViewById(R.id.darkhorse_bt_register);

        //显示当前账号；psdClear 为 true 时（如密码已失效）不显示保存的密码
        String account = mUserDao.findPassword("cur");
        // findPassword("cur") yields the account name to show. With none stored, both fields stay
        // empty.
        if (!TextUtils.isEmpty(account)) {
            mEtAccount.setText(account);
            if (!getIntent().getBooleanExtra("psdClear", false)) {
                mEtPassword.setText(mUserDao.findPassword(account));
            }
        }
    }

    @Override
    protected void initListener() {
        mBtLogin.setOnClickListener(this);
        mBtRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mBtLogin) {
            login();
        } else if (v == mBtRegister) {
            oneKeyRegister();
        }
    }

    private void login() {
        // Both fields are trimmed, so input made only of spaces counts as empty and is rejected
        // before any request.
        final String account = mEtAccount.getText().toString().trim();
        String password = mEtPassword.getText().toString().trim();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            UiUtil.showShortToast(this, "账号或密码不能为空");
            return;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setUserAccount(account);
        userInfo.setPassword(password);
        // Marked as a manual login from the login page. The first-in flag comes from LoginManager
        // through isFirstIn.
        userInfo.setIsAuto(UserInfo.FALSE);
        userInfo.setIsFirstIn(isFirstIn() ? UserInfo.TRUE : UserInfo.FALSE);
        userInfo.setPageTag(UserInfo.IS_FROM_PAGE_LOGIN);
        UiUtil.showProgressDialog(this);
        NewAccountManager.login(this, userInfo, 1, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse loginResponse) {
                UiUtil.hideProgressDialog(LoginActivity.this);
                // Order on success: close the dialog, show the welcome toast with the display
                // name, notify the game if a callback is set, then close the screen.
                showLoginSucView(loginResponse.getUserShowName());
                if (UnionSDK.sLoginInnerCallback != null) {
                    UnionSDK.sLoginInnerCallback.onSuccess(loginResponse);
                }
                finish();
            }

            @Override
            public void onFailure(String msg) {
                //页面保留，可重新输入；失败也告知游戏
                UiUtil.hideProgressDialog(LoginActivity.this);
                UiUtil.showShortToast(LoginActivity.this, msg);
                if (UnionSDK.sLoginInnerCallback != null) {
                    UnionSDK.sLoginInnerCallback.onFailure(msg);
                }
            }
        });
    }

    private void oneKeyRegister() {
        UiUtil.showProgressDialog(this);
        // The first request takes no parameters and answers with a generated account and password.
        AccountHttpHelper.getInstance().getRegisterInfo(new HashMap<String, Object>(), new UnionCallBack<UserInfo>() {
            @Override
            public void onSuccess(final UserInfo userInfo) {
                Map<String, Object> params = new HashMap<>();
                params.put("union_user_account", userInfo.getUserAccount());
                params.put("union_password", userInfo.getPassword());
                AccountHttpHelper.getInstance().register(params, new UnionCallBack() {
                    @Override
                    public void onSuccess(Object o) {
                        // A successful register is counted on the device before the UI is updated.
                        AccountVerifyManager.saveRegisterTimes(LoginActivity.this);
                        runOnUiThread(() -> {
                            UiUtil.hideProgressDialog(LoginActivity.this);
                            // Only the fields are filled; no login happens until the user taps the
                            // login button.
                            mEtAccount.setText(userInfo.getUserAccount());
                            mEtPassword.setText(userInfo.getPassword());
                        });
                    }

                    @Override
                    public void onFailure(String msg) {
                        registerFail(msg);
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                registerFail(msg);
            }
        });
    }

    /**
     * Shared by both failure paths of one-key register: it closes the progress dialog and shows
     * the message.
     */
    private void registerFail(String msg) {
        UiUtil.hideProgressDialog(this);
        UiUtil.showShortToast(this, msg);
    }
}
