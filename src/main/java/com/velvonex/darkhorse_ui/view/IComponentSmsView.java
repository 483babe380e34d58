/*
 * Base of the phone-plus-SMS-code component. Subclasses bind to controls already present in the
 * host screen. The setters return the component so they can be chained, and build then runs the
 * three setup hooks. Callers read the entered phone and code through getPhone and getSms.
 */
package com.velvonex.darkhorse_ui.view;

import android.support.annotation.IdRes;
import android.view.View;

/**
 * 手机号+短信验证码组件；子类绑定宿主页面中已有的控件，build() 完成初始化
 */
public abstract class IComponentSmsView {

    public IComponentSmsView() {
    }

    /**
     * 设置项（提示文字、类型、监听）要在 build 之前调用
     */
    public IComponentSmsView build() {
        // Same hook order as BaseActivity.onCreate. build returns this, so it ends a chain such as
        // new SmsViewGroup(this).setSmsType("bind").build().
        initVariable();
        initView();
        initListener();
        return this;
    }

    protected abstract void initVariable();

    protected abstract void initView();

    protected abstract void initListener();

    public abstract String getPhone();

    public abstract String getSms();

    public abstract void setPhone(String phone);

    public abstract void setSms(String sms);

    public abstract IComponentSmsView showCloseView(boolean show);

    public abstract IComponentSmsView setPhoneHintText(String hint);

    public abstract IComponentSmsView setOnSmsClickListener(View.OnClickListener onClickListener);

    public abstract void setViewVisibility(@IdRes int id, int visibility);

    public abstract IComponentSmsView setSmsType(String smsType);
}
