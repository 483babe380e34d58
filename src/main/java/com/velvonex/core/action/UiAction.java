/*
 * Opens the account transfer screen with the given LoginInfo as an extra, and adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
 */
package com.velvonex.core.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velvonex.core.common.bean.LoginInfo;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.darkhorse_ui.activity.InheritAccountActivity;

/**
 * Opens the SDK's own native screens.
 */
public class UiAction {

    public UiAction() {
    }

    /**
     * 打开账号转移页面，转移信息放在 ACCOUNT_INFO_KEY 下
     */
    public void invokeTransferUI(Context context, LoginInfo loginInfo) {
        LogUtil.d("invokeTransferUI");
        Intent intent = new Intent(context, InheritAccountActivity.class);
        intent.putExtra(InheritAccountActivity.ACCOUNT_INFO_KEY, loginInfo);
        // Starting an activity from a context outside an activity has no task to join, so Android
        // requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
