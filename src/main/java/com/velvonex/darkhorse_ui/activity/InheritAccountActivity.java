/*
 * Moves a transferred account onto this device. It reads LoginInfo from the intent, shows its
 * server and role, and asks TransformManager for the account's credentials, which it displays.
 * Either button first updates the transfer status, then logs in with those credentials. mAccount
 * and mPassword are filled by requestAccountInfo and read later by login. On success the login is
 * stored in NativeLogic and DhReactActivity opens on the bind-phone page or the login-success
 * page. Only the enter-game path reports success to the SDK callback.
 */
package com.velvonex.darkhorse_ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.LoginInfo;
import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.react.NativeLogic;
import com.velvonex.core.server.account.NewAccountManager;
import com.velvonex.core.server.account.TransformManager;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.react.DhReactActivity;

public class InheritAccountActivity extends BaseActivity {
    private TextView tv_inherit_account;
    private TextView tv_inherit_password;

    private TextView darkhorse_tv_inherit_enter_game;
    private TextView darkhorse_tv_inherit_bind_tel;


    /**
     * Intent extra key for the Parcelable LoginInfo read in initData.
     */
    public final static String ACCOUNT_INFO_KEY = "account_info_key";
    private LoginInfo mLoginInfo;
    /**
     * These stay "" unless the credentials request returns exactly two parts. In that case login
     * sends empty credentials.
     */
    private String mAccount = "";
    private String mPassword = "";
    private UnionCallBack<LoginResponse> mUnionCallBack;//提供给外界的登录回调

    private TextView darkhorse_tv_server_name;
    private TextView darkhorse_tv_role_name;
    private TextView darkhorse_tv_role_level;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    protected void initVariable() {
        setContentView(R.layout.darkhorse_inherit_account_activity);

        darkhorse_tv_server_name = findViewById(R.id.darkhorse_tv_server_name);
        darkhorse_tv_role_name = findViewById(R.id.darkhorse_tv_role_name);
        darkhorse_tv_role_level = findViewById(R.id.darkhorse_tv_role_level);
        tv_inherit_password = findViewById(R.id.tv_inherit_password);
        tv_inherit_account = findViewById(R.id.tv_inherit_account);

        darkhorse_tv_inherit_enter_game = findViewById(R.id.darkhorse_tv_inherit_enter_game);
        darkhorse_tv_inherit_bind_tel = findViewById(R.id.darkhorse_tv_inherit_bind_tel);
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void initListener() {
        darkhorse_tv_inherit_enter_game.setOnClickListener(this);
        darkhorse_tv_inherit_bind_tel.setOnClickListener(this);
    }

    private void initData() {
        if (getIntent() != null) {
            mLoginInfo = getIntent().getParcelableExtra(ACCOUNT_INFO_KEY);
        }
        // With no LoginInfo the labels keep their layout text, but requestAccountInfo still runs
        // with a null LoginInfo.
        if (mLoginInfo != null) {
            darkhorse_tv_server_name.setText(mLoginInfo.getServerName() + "服务器：");
            darkhorse_tv_role_name.setText(mLoginInfo.getRoleName());
            darkhorse_tv_role_level.setText("LV " + mLoginInfo.getRoleLevel());
        }
        requestAccountInfo();

        // The SDK callback is read after the request has been started. It is used only inside the
        // login callbacks.
        mUnionCallBack = UnionSDK.sLoginInnerCallback;
    }

    private void requestAccountInfo() {
        UiUtil.showProgressDialog(InheritAccountActivity.this);
        TransformManager.requestInheritInfo(mLoginInfo, new UnionCallBack<String>() {
            @Override
            public void onSuccess(String accountInfo) {
                UiUtil.hideProgressDialog(InheritAccountActivity.this);
                if (!TextUtils.isEmpty(accountInfo)) {
                    //接口中返回的是以";"隔开的账号信息
                    String account[] = accountInfo.split(";");
                    // For example, "abc;123" yields account abc and password 123. "a;b;c" has
                    // three parts and is ignored. "abc;" yields one part, because split drops
                    // trailing empty strings, so it is ignored too.
                    if (account.length == 2) {
                        mAccount = account[0];
                        mPassword = account[1];

                        tv_inherit_password.setText(mPassword);
                        tv_inherit_account.setText(mAccount);

                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                // On failure the message is toasted, and the credential fields stay empty.
                UiUtil.showShortToast(InheritAccountActivity.this, msg);
                UiUtil.hideProgressDialog(InheritAccountActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == darkhorse_tv_inherit_bind_tel) {
            // Both buttons run the same status update and login; the flag only chooses which page
            // follows a successful login.
            updateStatus(true);
        } else if (v == darkhorse_tv_inherit_enter_game) {
            updateStatus(false);
        }
    }

    private void updateStatus(final boolean bindTel) {
        // Success and failure both go on to login, so a failed status update never blocks entry.
        // Only success removes the cached order for this LoginInfo's app id.
        TransformManager.updateTransferStatus(mLoginInfo, new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                TransformManager.removeCacheOrder(mLoginInfo.getAppId());
                handlerAfterUpdate(bindTel);
            }

            @Override
            public void onFailure(String msg) {
                handlerAfterUpdate(bindTel);
            }
        });
    }

    private void handlerAfterUpdate(boolean bindTel) {
        login(bindTel);
    }


    private void login(final boolean bindTel) {
        LogUtil.d("迁移...开始登录");
        UserInfo userInfo = new UserInfo();
        userInfo.setAutoToken("");
        userInfo.setUserAccount(mAccount);
        userInfo.setPassword(mPassword);
        userInfo.setIsAuto(UserInfo.FALSE);
        // This is sent as a first login with no token and isAuto FALSE, so only the inherited
        // account and password identify the user.
        userInfo.setIsFirstIn(UserInfo.TRUE);
        userInfo.setPageTag(UserInfo.IS_FROM_PAGE_LOGIN);
        UiUtil.showProgressDialog(InheritAccountActivity.this);
        NewAccountManager.login(InheritAccountActivity.this, userInfo, 1, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse loginResponse) {
                LogUtil.d("onSuccess");
                // NativeLogic receives the account, show name and response before this activity
                // finishes and the React page opens.
                NativeLogic.getInstance().setLoginAccount(mAccount);
                NativeLogic.getInstance().setUserShowName(loginResponse.getUserShowName());
                NativeLogic.getInstance().setResultResponse(loginResponse);
                UiUtil.hideProgressDialog(InheritAccountActivity.this);
                finish();
                // The bind-phone path does not call the SDK success callback here; only the
                // enter-game path does.
                if (bindTel) {
                    toBindTelPage(InheritAccountActivity.this);
                } else {
                    toLoginSuccessPage(InheritAccountActivity.this);
                    if (mUnionCallBack != null) {
                        mUnionCallBack.onSuccess(loginResponse);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d("onFailure:" + msg);
                UiUtil.hideProgressDialog(InheritAccountActivity.this);
                UiUtil.showShortToast(InheritAccountActivity.this, msg);

                //若外界有需要，登录失败，也会回调给外界
                if (mUnionCallBack != null) {
                    mUnionCallBack.onFailure(msg);
                }
            }
        });
    }

    private void toLoginSuccessPage(Context context) {
        // pageType is a static field set just before the start. The Intent carries no extras, so
        // the page choice reaches DhReactActivity only through this shared value.
        DhReactActivity.pageType = "LoginSuccess";
        toRNActivity(context);
    }

    private void toBindTelPage(Context context) {
        DhReactActivity.pageType = "BindTel";
        toRNActivity(context);
    }


    private void toRNActivity(Context context) {
        Intent intent = new Intent(context, DhReactActivity.class);
        context.startActivity(intent);
    }
}
