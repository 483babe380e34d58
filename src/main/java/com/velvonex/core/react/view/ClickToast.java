/*
 * Shows a toast at the top of the screen with an account label and an optional change-account
 * text, sliding its content in and then out. showToast builds the Toast and its view only on the
 * first call for an instance; later calls reuse them. Each call posts a runnable that shows the
 * toast and slides the root in, and two seconds later the same handler slides it out. The handler
 * is created on the calling thread, so showToast needs a thread with a Looper, normally the UI
 * thread.
 */
package com.velvonex.core.react.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonex.core.utils.LogUtil;
import com.velvonex.darkhorse_res.R;

public class ClickToast {

    private TextView mTvChange;
    private TextView mTvAccount;
    private Toast mToast;
    private Context mContext;
    private LinearLayout mRoot;
    private Handler mHandler;
    /**
     * Milliseconds between the slide-in and slide-out animations, separate from the toast's own
     * duration.
     */
    private final static long SHOW_TIME = 2000;


    public ClickToast() {

    }

    public void showToast(Context context, String account, boolean isAlreadyOpen, int duration) {
        // 获取一个Handler
        mHandler = new Handler();
        mContext = context;
        // Only the first call inflates and fills the view, so the account, isAlreadyOpen and
        // duration passed to later calls are ignored.
        if (mToast == null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.darkhorse_toast_second_login, null);
            mTvChange = view.findViewById(R.id.darkhorse_tv_change_account);
            mTvAccount = view.findViewById(R.id.tv_auth_account);
            mRoot = view.findViewById(R.id.ll_dialog_root);
            //为true时不展示切换账号
            if (isAlreadyOpen) {
                mTvChange.setVisibility(View.GONE);
            }
            // The text is empty because setView below replaces the toast's content with the
            // inflated layout.
            mToast = Toast.makeText(context.getApplicationContext(), "", duration);
            mTvAccount.setText(account);
            // 设置toast内容显示的位置
            mToast.setGravity(Gravity.TOP, 0, 0);
            // 设置加载了布局文件的视图
            mToast.setView(view);
            mToast.show();
        }
        LogUtil.d("clickToast = in");

        // 通过Handler执行UI操作
        mHandler.post(runnableUi);
        LogUtil.d("clickToast = show");
    }

    /**
     * This runs only after showToast has set mToast, mRoot and mHandler, since it is only posted
     * from there.
     */
    private Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            //toast展示
            mToast.show();
            animationIn();
        }
    };

    private void animationIn() {
        mRoot.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.darkhorse_slide_top_in));
        // 2秒后执行退出动画
        mHandler.postDelayed(() -> {
            animationOut();
            LogUtil.d("clickToast = out");
        }, SHOW_TIME);
    }

    private void animationOut() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.darkhorse_slide_top_out);
        // Keeps the root at the end position of the slide-out, so it does not jump back into view
        // while the toast is still displayed.
        animation.setFillAfter(true);
        mRoot.startAnimation(animation);
    }
}
