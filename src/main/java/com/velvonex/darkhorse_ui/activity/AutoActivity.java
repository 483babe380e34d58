/*
 * Shows the saved account on a banner that slides in, waits SHOW_TIME milliseconds, slides it out
 * and then logs in again with the stored password and token. A successful login triggers a
 * phone-binding check. If the phone is unbound, BindTelActivity is opened for a result; otherwise
 * the login is reported as a success. A failed login is reported to UnionSDK.sLoginInnerCallback
 * and LoginActivity is opened. mResultResponse carries the login result from the login callback to
 * handlerLoginSuccess and onActivityResult. The switch-account click cancels the pending slide-out
 * so no login starts, and opens LoginActivity instead.
 */
package com.velvonex.darkhorse_ui.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.NewAccountManager;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.server.observer.EventMessage;
import com.velvonex.core.server.observer.ObserverManager;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;

public class AutoActivity extends BaseActivity {
    private static final long SHOW_TIME = 3000;// 显示时长
    /**
     * Passed to BindTelActivity.enter and matched in onActivityResult. Only a RESULT_OK under this
     * code completes the login from there.
     */
    private static final int REQUEST_CODE_BIND_PHONE = Integer.MAX_VALUE - 1;
    private LinearLayout mRoot;
    /**
     * Holds the delayed slide-out posted by animationIn; the switch-account click clears it with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    private UnionCallBack<LoginResponse> unionCallBack;
    private TextView mTvAccount;
    private TextView mTvChange;
    private String mAccount = "";
    private UserDao mUserDao;
    /**
     * Set by a non-null login response. handlerLoginSuccess reports nothing while it is null, and
     * onActivityResult may replace its show name with the bound phone.
     */
    private LoginResponse mResultResponse;


    @Override
    protected void initVariable() {
        // Inflates the layout that the findViewById calls in initView look up.
        setContentView(R.layout.darkhorse_activity_second_login);

        mUserDao = UserDao.getInstance(this);
        unionCallBack = UnionSDK.sLoginInnerCallback;
    }

    @Override
    protected void initView() {
        mTvAccount = findViewById(R.id.tv_auth_account);
        mTvChange = findViewById(R.id.darkhorse_tv_change_account);
        mRoot = findViewById(R.id.ll_dialog_root);

        // The DAO's findPassword is queried with the key "cur". The value it returns becomes the
        // account, which then keys the password and token lookups in autoLogin.
        mAccount = mUserDao.findPassword("cur");
        initLoginView();

        animationIn();
    }

    private void initLoginView(){
        mTvAccount.setText(mAccount + "  努力登录中...");
    }

    /**
     * Called only from onAnimationEnd of the slide-out. It notifies observers, builds a
     * repeat-login UserInfo from the stored credentials, and shows a progress dialog that each
     * callback path hides.
     */
    private void autoLogin() {
        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_second_autologin", this));

        final String password = mUserDao.findPassword(mAccount);
        final String token = mUserDao.findToken(mAccount);
        /*得到保存的帐户信息，自动登录*/
        UserInfo userInfo = new UserInfo();
        userInfo.setUserAccount(mAccount);
        userInfo.setPassword(password);
        userInfo.setAutoToken(token);
        userInfo.setIsFirstIn(UserInfo.FALSE);//设置登录类型为再次登录标识
        // A null or empty saved token sets isAuto to FALSE; any saved token sets TRUE and is sent
        // as the auto token.
        if (TextUtils.isEmpty(token)) {
            userInfo.setIsAuto(UserInfo.FALSE);
        } else {
            userInfo.setIsAuto(UserInfo.TRUE);
        }
        userInfo.setPageTag(UserInfo.IS_FROM_PAGE_LOGIN);
        UiUtil.showProgressDialog(this);
        NewAccountManager.login(this, userInfo, 1, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse loginResponse) {
                // Only a non-null response continues. The binding check uses the account name
                // returned by the server, and the token stored under that name, rather than
                // mAccount.
                if (loginResponse != null) {
                    mResultResponse = loginResponse;
                    //用户名改为使用登陆返回的用户名
                    final String unionUserAccount = loginResponse.getUnionUserAccount();
                    //判断是否绑定手机号
                    String findToken = mUserDao.findToken(unionUserAccount);
                    NewAccountManager.checkBindTel(unionUserAccount,
                            findToken, new UnionCallBack<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    UiUtil.hideProgressDialog(AutoActivity.this);

                                    // checkBindTel reporting true opens the bind screen, and the
                                    // result comes back in onActivityResult. false finishes the
                                    // login at once.
                                    if (aBoolean) {//未绑定手机号
                                        BindTelActivity.enter(AutoActivity.this,
                                                unionUserAccount, REQUEST_CODE_BIND_PHONE);
                                    }else {//绑定手机号----登录成功
                                        handlerLoginSuccess();
                                    }

                                }

                                @Override
                                public void onFailure(String msg) {
                                    UiUtil.hideProgressDialog(AutoActivity.this);
                                    // A failed binding check does not block the login; it still
                                    // completes as a success.
                                    handlerLoginSuccess();
                                }
                            });
                }
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.hideProgressDialog(AutoActivity.this);

                // On failure the SDK callback is told first and this screen closes. A fresh
                // LoginActivity is opened because nothing behind this screen is a login page.
                unionCallBack.onFailure(msg);
                finish();

                //因为这一个页面不是从登录页面启动的，所以要手动跳转到登录页面
                if (!TextUtils.isEmpty(msg) && !msg.equals("数据解释错误") && !msg.equals("网络错误～")) {
                    // psdClear is true only for a non-empty message other than the two listed
                    // ones. For example, an empty msg or "网络错误～" gives false, and any other text
                    // gives true.
                    startLoginActivity(true);
                } else {
                    startLoginActivity(false);
                }


            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void finishUI() {
        overridePendingTransition(0, R.anim.darkhorse_slide_top_out);
        finish();
    }

    private void animationIn() {
        mRoot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.darkhorse_slide_top_in));
        // After SHOW_TIME the slide-out starts, and autoLogin follows when it ends. The
        // switch-account click removes this pending callback.
        mHandler.postDelayed(this::animationOut, SHOW_TIME);
    }

    private void animationOut() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.darkhorse_slide_top_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The login starts only after the slide-out ends, so the banner is already
                // off-screen while the request runs.
                autoLogin();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        //让动画结束时保留结束位置的View状态
        animation.setFillAfter(true);
        mRoot.startAnimation(animation);
    }

    @Override
    protected void initListener() {
        mTvChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_second_autologin_switch",AutoActivity.this));
                //点击切换账号后，移除掉线程，结束界面，到登录界面
                mHandler.removeCallbacksAndMessages(null);
                finish();
                startLoginActivity(false);
            }
        });
    }

    /**
     * Shows the success view with the response's show name, which may be the bound phone, then
     * hands the response to the SDK callback. The activity finishes whether or not a response is
     * held.
     */
    private void handlerLoginSuccess() {
        if (mResultResponse != null) {
            showLoginSucView(mResultResponse.getUserShowName());
            if (unionCallBack != null) {
                unionCallBack.onSuccess(mResultResponse);
            }
        }
        finish();
    }

    /**
     * 跳转到登录界面
     *
     * @param psdClear 是否清除掉原密码
     */
    private void startLoginActivity(boolean psdClear) {
        Intent intent = new Intent(this, LoginActivity.class);
        //密码是否清空
        intent.putExtra("psdClear", psdClear);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request code, or a result other than RESULT_OK, is passed to super only, and
        // the login is not reported.
        if (requestCode == REQUEST_CODE_BIND_PHONE && resultCode == RESULT_OK) {
            //绑定手机号成功
            if (data != null) {
                String bindPhone = data.getStringExtra("extra_data_phone");
                // The show name is replaced only when both a response and a non-empty phone are
                // present.
                if (mResultResponse!=null&&!TextUtils.isEmpty(bindPhone)) {
                    mResultResponse.setUserShowName(bindPhone);
                }

            }
            //绑定完成即为登录成功
            handlerLoginSuccess();
        }
    }

}
