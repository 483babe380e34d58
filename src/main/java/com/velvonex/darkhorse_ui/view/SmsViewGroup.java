/*
 * Binds the host activity's phone field, clear icon, code field and send-code button, and runs the
 * SMS verification-code request with a 60-second resend countdown. initView reads the hint and
 * initListener reads showCloseView, so setPhoneHintText and showCloseView only take effect if they
 * are called before those steps run. A send-code click runs the shared click handler, then any
 * external listener, then getAuthCode. getAuthCode checks the phone, disables the button, starts
 * the countdown and sends the request. A failed request cancels the countdown and frees the button
 * at once.
 */
package com.velvonex.darkhorse_ui.view;

import android.app.Activity;
import android.os.CountDownTimer;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.velvonex.core.server.account.NewAccountManager;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.activity.BaseActivity;
import com.velvonex.darkhorse_ui.activity.SmsLoginActivity;
import com.velvonex.darkhorse_ui.activity.SmsRegisterActivity;

public class SmsViewGroup extends IComponentSmsView {

    Activity mActivity;
    private EditText mEtxTel;
    private ImageView mIvClearTel;
    private EditText mEtxVerifyCode;
    Button mBtnVerifyCode;
    /**
     * Passed unchanged to requestVerifyCode; stays empty unless setSmsType is called before the
     * button is clicked.
     */
    private String smsType = "";
    private String mTextHint;
    private View.OnClickListener mOnSmsClickListener;
    /**
     * When false, no text watcher or clear click is attached, so the clear icon that initView
     * hides is never shown again.
     */
    private boolean showCloseView = true;

    public SmsViewGroup(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void initVariable() {
        mEtxTel = mActivity.findViewById(R.id.darkhorse_etx_tel);
        mIvClearTel = mActivity.findViewById(R.id.darkhorse_iv_clear_tel);
        mEtxVerifyCode = mActivity.findViewById(R.id.darkhorse_etx_verify_code);
        mBtnVerifyCode = mActivity.findViewById(R.id.darkhorse_btn_verify_code);

        // The tag depends on which activity hosts the group and whether it reports a first entry,
        // giving one of four values. Any other host leaves the button untagged, and then
        // getBaseActivity is not called here.
        if (mActivity.getLocalClassName().equals(SmsRegisterActivity.class.getName())) {
            if (getBaseActivity().isFirstIn()) {
                mBtnVerifyCode.setTag("sdk_first_smsregister_getcode");
            } else {
                mBtnVerifyCode.setTag("sdk_second_smsregister_getcode");
            }
        } else if (mActivity.getLocalClassName().equals(SmsLoginActivity.class.getName())) {
            if (getBaseActivity().isFirstIn()) {
                mBtnVerifyCode.setTag("sdk_first_smslogin_getcode");
            } else {
                mBtnVerifyCode.setTag("sdk_second_smslogin_getcode");
            }
        }
    }

    @Override
    protected void initView() {
        mIvClearTel.setVisibility(View.GONE);
        mEtxTel.setHint(mTextHint);
    }

    @Override
    protected void initListener() {
        if (showCloseView) {
            mEtxTel.addTextChangedListener(new SmsTextWatch());
            mIvClearTel.setOnClickListener(this::onClearTelClick);
        }
        // The external listener runs before any input check, so it fires even when the phone field
        // is empty or invalid.
        mBtnVerifyCode.setOnClickListener(v -> {
            UiUtil.onClick(mActivity, v);
            if (mOnSmsClickListener != null) {
                mOnSmsClickListener.onClick(mBtnVerifyCode);
            }
            getAuthCode();
        });
    }

    final void onClearTelClick(View v) {
        mEtxTel.setText("");
    }

    /**
     * Runs for 60000 ms with a tick every 1000 ms. Each tick shows the remaining whole seconds by
     * integer division, so 45300 ms shows 45. Each tick also disables the button again, and
     * onFinish restores it with the resend label.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

        @Override
        public void onFinish() {
            enableAuthCode();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mBtnVerifyCode.setText(millisUntilFinished / 1000 + "秒后重发");
            unEnableAuthCode();
        }
    };

    private void getAuthCode() {
        // The phone is trimmed here, so a field holding only spaces counts as empty.
        String phoneText = mEtxTel.getText().toString().trim();
        if (TextUtils.isEmpty(phoneText)) {
            UiUtil.showShortToast(mActivity, "请先输入手机号");
        } else {
            // Only a phone that passes validateTel reaches the request; an invalid one leaves the
            // button enabled and no timer running.
            if (UiUtil.validateTel(mActivity, phoneText)) {
                unEnableAuthCode();
                // The countdown starts before the server answers; a failed request stops it,
                // shows the error and frees the button again.
                countDownTimer.start();
                NewAccountManager.requestVerifyCode(phoneText, smsType, new NewAccountManager.OnServerResponseCallback() {

                    @Override
                    public void onSuccess() {
                        LogUtil.d("Send msg success!");
                    }

                    @Override
                    public void onFailure(String error) {
                        LogUtil.d("Send msg failure! error: " + error);
                        countDownTimer.cancel();
                        enableAuthCode();
                        UiUtil.showShortToast(mActivity, error);
                    }
                });
            }
        }
    }

    /**
     * Shared by the countdown's end and the request's failure path; it always sets the resend
     * label, never the original one.
     */
    final void enableAuthCode() {
        mBtnVerifyCode.setClickable(true);
        mBtnVerifyCode.setEnabled(true);
        mBtnVerifyCode.setText("重新发送");
    }

    private void unEnableAuthCode() {
        mBtnVerifyCode.setClickable(false);
        mBtnVerifyCode.setEnabled(false);
    }

    @Override
    public String getPhone() {
        // Unlike getAuthCode this returns the raw text without trimming.
        return mEtxTel.getText().toString();
    }

    @Override
    public String getSms() {
        return mEtxVerifyCode.getText().toString();
    }

    @Override
    public void setPhone(String phone) {
        mEtxTel.setText(phone);
    }

    @Override
    public void setSms(String sms) {
        mEtxVerifyCode.setText(sms);
    }

    @Override
    public SmsViewGroup showCloseView(boolean show) {
        this.showCloseView = show;
        return this;
    }

    @Override
    public IComponentSmsView setPhoneHintText(String hint) {
        mTextHint = hint;
        return this;
    }

    @Override
    public IComponentSmsView setOnSmsClickListener(View.OnClickListener onClickListener) {
        mOnSmsClickListener = onClickListener;
        return this;
    }

    @Override
    public void setViewVisibility(@IdRes int id, int visibility) {
        // The id must exist in the host activity's layout, since the result of findViewById is
        // used without a null check.
        mActivity.findViewById(id).setVisibility(visibility);
    }

    @Override
    public IComponentSmsView setSmsType(String smsType) {
        this.smsType = smsType;
        return this;
    }

    class SmsTextWatch implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than the Editable argument; the icon shows only while the
            // trimmed text is non-empty, so typing spaces keeps it hidden.
            String phoneText = mEtxTel.getText().toString().trim();
            if (TextUtils.isEmpty(phoneText)) {
                mIvClearTel.setVisibility(View.GONE);
            } else {
                mIvClearTel.setVisibility(View.VISIBLE);
            }
        }

    }

    public BaseActivity getBaseActivity() {
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        return (BaseActivity) mActivity;
    }
}
