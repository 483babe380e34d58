package com.velvonex.core.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.velvonex.core.server.observer.EventMessage;
import com.velvonex.core.server.observer.ObserverManager;

import java.util.regex.Pattern;

/**
 * Toasts, the progress dialog and small UI helpers shared by the SDK's screens. Each call may come
 * from any thread: the UI work is posted to the main thread.
 */
public class UiUtil {

    private static final Pattern TEL = Pattern.compile("^1\\d{10}$");

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static ProgressDialog sProgressDialog;

    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }

    public static void showShortToast(final Context context, final String msg) {
        runOnMain(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public static void showShortToastOnUiThread(Context context, String msg) {
        showShortToast(context, msg);
    }

    /** Shows the one progress dialog over an activity; other contexts have no window for it. */
    public static void showProgressDialog(final Context context) {
        runOnMain(() -> {
            if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                return;
            }
            dismiss();
            sProgressDialog = new ProgressDialog(context);
            sProgressDialog.setMessage("加载中...");
            sProgressDialog.setCancelable(false);
            sProgressDialog.show();
        });
    }

    public static void hideProgressDialog(Context context) {
        runOnMain(UiUtil::dismiss);
    }

    private static void dismiss() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        sProgressDialog = null;
    }

    /** Records the event name that the view carries as its tag. */
    public static void onClick(Context context, View view) {
        Object tag = view.getTag();
        if (tag instanceof String) {
            ObserverManager.getInstance().notifyObservers(new EventMessage((String) tag, context));
        }
    }

    public static boolean validateTel(Context context, String tel) {
        if (tel != null && TEL.matcher(tel).matches()) {
            return true;
        }
        showShortToast(context, "请输入正确的手机号");
        return false;
    }

    public static void jumpToBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
