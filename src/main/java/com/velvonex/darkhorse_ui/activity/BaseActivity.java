/*
 * Base for the SDK's screens. onCreate runs the three abstract setup hooks in a fixed order, and
 * every click goes to UiUtil first. Subclasses share the first-launch check and a long welcome
 * toast.
 */
package com.velvonex.darkhorse_ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velvonex.core.react.view.CustomToast;
import com.velvonex.core.server.login.LoginManager;
import com.velvonex.core.utils.UiUtil;

/**
 * SDK 页面的基类：onCreate 中依次调用 initVariable、initView、initListener
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hooks run after super.onCreate. initVariable is where subclasses call
        // setContentView, so the layout exists before initView looks up its views.
        super.onCreate(savedInstanceState);
        initVariable();
        initView();
        initListener();
    }

    protected abstract void initVariable();

    protected abstract void initView();

    protected abstract void initListener();

    /**
     * 记录带事件标签的点击
     */
    @Override
    public void onClick(View v) {
        UiUtil.onClick(this, v);
    }

    public boolean isFirstIn() {
        return LoginManager.isFirstIn(this);
    }

    /**
     * 登录成功：顶部欢迎提示
     */
    public void showLoginSucView(String name) {
        // The name given is what the toast shows; the true flag and LENGTH_LONG are passed to
        // CustomToast as they stand.
        CustomToast.getInstance().showToast(getApplicationContext(), name, true, Toast.LENGTH_LONG);
    }
}
