/*
 * Binds a phone number to an account. A caller starts the screen for a result and passes the
 * account. The SmsViewGroup supplies the phone and the code. A successful bind request returns the
 * phone under EXTRA_DATA_PHONE and closes the screen; a failed one leaves it open with the
 * server's message.
 */
package com.velvonex.darkhorse_ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.velvonex.core.db.UserDao;
import com.velvonex.core.httpServer.AccountHttpHelper;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.view.IComponentSmsView;
import com.velvonex.darkhorse_ui.view.SmsViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机号：短信验证码通过后返回 RESULT_OK，extra_data_phone 为绑定的手机号
 */
public class BindTelActivity extends BaseActivity {

    private static final String EXTRA_ACCOUNT = "extra_account";
    public static final String EXTRA_DATA_PHONE = "extra_data_phone";

    private String mAccount;
    private IComponentSmsView mSmsView;
    private Button mBtBind;

    /**
     * requestCode comes back in the caller's onActivityResult. The account travels as an extra and
     * is read in initVariable.
     */
    public static void enter(Activity activity, String account, int requestCode) {
        Intent intent = new Intent(activity, BindTelActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void initVariable() {
        setContentView(R.layout.darkhorse_activity_bind_tel);
        // mAccount is null if the caller did not start the screen through enter.
        mAccount = getIntent().getStringExtra(EXTRA_ACCOUNT);
    }

    @Override
    protected void initView() {
        // The component is built after setContentView in initVariable, so it binds to controls of
        // this layout. Its SMS type is "bind", and the hint is set before build as the component
        // requires.
        mSmsView = new SmsViewGroup(this).setSmsType("bind").setPhoneHintText("请输入手机号").build();
        mBtBind = findViewById(R.id.darkhorse_bt_bind);
    }

    @Override
    protected void initListener() {
        mBtBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // super records the click before the bind button is matched.
        super.onClick(v);
        if (v == mBtBind) {
            bindTel();
        }
    }

    private void bindTel() {
        // Both fields are trimmed. The phone is validated first and an invalid one returns with no
        // request. An empty code then stops with a toast.
        final String phone = mSmsView.getPhone().trim();
        String code = mSmsView.getSms().trim();
        if (!UiUtil.validateTel(this, phone)) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            UiUtil.showShortToast(this, "请输入验证码");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("union_user_account", mAccount);
        // The token stored locally for this account is sent together with the account name.
        params.put("auto_token", UserDao.getInstance(this).findToken(mAccount));
        params.put("phone", phone);
        params.put("code", code);
        UiUtil.showProgressDialog(this);
        AccountHttpHelper.getInstance().bindTel(params, new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The result and finish run on the UI thread, after the progress dialog is closed.
                runOnUiThread(() -> {
                    UiUtil.hideProgressDialog(BindTelActivity.this);
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA_PHONE, phone));
                    finish();
                });
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.hideProgressDialog(BindTelActivity.this);
                UiUtil.showShortToast(BindTelActivity.this, msg);
            }
        });
    }
}
