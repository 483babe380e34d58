/*
 * Shows a shared, top-of-screen toast that welcomes an account, hiding the change-account text
 * when isAlreadyOpen is true. Each showToast reuses one Toast object but inflates a fresh layout
 * and sets gravity, duration and view before showing it. Before showing, reflection reaches the
 * Toast's internal mTN object and its mParams layout parameters to set a custom window animation.
 * If either field cannot be found or read, the stack trace is printed and the toast still shows.
 * cancelToast hides the current toast, and release drops the shared instance so the next
 * getInstance builds a new one.
 */
package com.velvonex.core.react.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonex.darkhorse_res.R;

import java.lang.reflect.Field;
import java.util.Timer;

/**
 * 自定义toast，顶部弹出显示账户
 */
public class CustomToast {

    private LinearLayout mRoot;
    private TextView mTvChange;
    private TextView mTvAccount;
    private boolean mShowTime = true;
    private final long SHOW_TIME = 2000;
    private Timer mTimer;
    private Toast mToast;
    private Handler mHandler;
    private Context mContext;
    private static CustomToast sInstance;

    private CustomToast() {

    }

    /**
     * Creates the instance on the first call and returns that same one until release is called.
     */
    public static CustomToast getInstance(){
        if(sInstance == null){
            sInstance = new CustomToast();
        }
        return sInstance;
    }

    public void release(){
        if(sInstance != null){
            // Only clears the static reference; this object's Toast is not cancelled, so call
            // cancelToast first if it should disappear.
            sInstance = null;
        }
    }

    public void cancelToast(){
        if(mToast != null){
            mToast.cancel();
        }
    }


    public void showToast(Context context, String account, boolean isAlreadyOpen, int duration) {
        if (mToast == null) {

            // The Toast is created from the first context passed and reused later, even if a
            // different context is given.
            mToast = new Toast(context);
        }
        LayoutInflater inflater = (LayoutInflater)
                context.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view on each call replaces the previous one through setView, so the texts always
        // match the latest arguments.
        View view = inflater.inflate(R.layout.darkhorse_toast_second_login, null);
        mTvChange = view.findViewById(R.id.darkhorse_tv_change_account);
        mTvAccount = view.findViewById(R.id.tv_auth_account);
        if (isAlreadyOpen) {
            mTvChange.setVisibility(View.GONE);
        }
        // For example, account "abc" is shown as "abc ，欢迎进入游戏".
        mTvAccount.setText(account + " ，欢迎进入游戏");
        // 设置toast内容显示的位置
        mToast.setGravity(Gravity.TOP, 0, 0);
        mToast.setDuration(duration);
        // 设置加载了布局文件的视图
        mToast.setView(view);

        try {
            Field mTNField = mToast.getClass().getDeclaredField("mTN");
            mTNField.setAccessible(true);
            Object mTNObject = mTNField.get(mToast);
            Field paramsField = mTNObject.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) paramsField.get(mTNObject);
            // Only the window animation is changed; every other layout parameter keeps the value
            // the Toast set.
            layoutParams.windowAnimations = R.style.anim_view;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        mToast.show();
    }
}
