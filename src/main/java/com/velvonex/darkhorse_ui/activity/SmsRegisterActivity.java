/*
 * SMS-code register screen. It uses the same layout as SMS login and builds an SmsViewGroup of
 * type "register", which handles all input, so there are no listeners here.
 */
package com.velvonex.darkhorse_ui.activity;

import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.view.SmsViewGroup;

/**
 * 短信验证码注册页面：手机号与验证码由 SmsViewGroup 处理
 */
public class SmsRegisterActivity extends BaseActivity {

    @Override
    protected void initVariable() {
        setContentView(R.layout.darkhorse_activity_sms);
    }

    @Override
    protected void initView() {
        // Only the SMS type differs from SmsLoginActivity.
        new SmsViewGroup(this).setSmsType("register").build();
    }

    @Override
    protected void initListener() {
    }
}
