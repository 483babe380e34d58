/*
 * Shows a small overlay window, attached to an Activity's window, that displays play time and
 * removes itself after five seconds. The constructor builds the window parameters and inflates the
 * layout. The type chooses between a fixed-size panel with its button hidden (NORMAL) and a
 * wrap-content panel whose button forwards clicks to a listener (SHOW_ADDICTION). setToastTime and
 * setAddicationClick take effect whether they are called before or after show. show adds the view
 * through the WindowManager, and a Timer thread schedules its removal.
 */
package com.velvonex.core.react.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velvonex.core.utils.DimensionUtil;
import com.velvonex.darkhorse_res.R;

import java.util.Timer;
import java.util.TimerTask;

public class AddictionToastView {
    /**
     * Type values for the constructor; any other value skips both branches, so the panel keeps the
     * LayoutParams default size and a visible button with no click handler.
     */
    public static final int NORMAL = 0;
    public static final int SHOW_ADDICTION = 1;


    private OnAddicationClickListener onAddicationClickListener;
    private WindowManager mWM;
    private WindowManager.LayoutParams mLayoutParams;
    private Timer mTimer;
    private Activity mActivity;
    private View mView;
    private int mAddicationType = NORMAL;
    private TextView mTvTime;
    private String mToastTime;
    private static final int SHOW_TIME = 5000;

    public AddictionToastView(Activity activity){
        this(activity, NORMAL);
    }



    public AddictionToastView(Activity activity, int addicationType) {
        mWM = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        // Not touch modal lets touches outside the panel reach the Activity, and not focusable
        // keeps key input and focus with the Activity.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // The panel is tied to the Activity's window through the decor view's token, which exists
        // only once that view is attached, so build this after the Activity is showing.
        mLayoutParams.token = activity.getWindow().getDecorView().getWindowToken();
        mActivity = activity;
        mAddicationType = addicationType;
        mView = LayoutInflater.from(activity).inflate(R.layout.darkhorse_1_hour_time, null);
        Button btToAddication = mView.findViewById(R.id.darkhorse_bt_to_addiction);


        mTvTime = mView.findViewById(R.id.darkhorse_tv_time);


        if (mAddicationType == NORMAL) {
            // Fixed size given in dp and converted to pixels by DimensionUtil for the Activity's
            // screen.
            mLayoutParams.height = DimensionUtil.dip2px(52, mActivity);
            mLayoutParams.width = DimensionUtil.dip2px(169, mActivity);
            //防沉迷按钮隐藏
            btToAddication.setVisibility(View.GONE);
        }else if(mAddicationType == SHOW_ADDICTION){
            mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

            //防沉迷按钮点击
            btToAddication.setOnClickListener(v -> {
                // The listener is read on each click rather than captured, so setting it after
                // show still works, and a null listener makes the click do nothing.
                if(onAddicationClickListener !=  null){
                    onAddicationClickListener.onAddicationClick();
                }
            });
        }
        // One Timer, and so one background thread, per instance; each show call schedules another
        // task on it.
        mTimer = new Timer();
    }

    public void show() {
        mWM.addView(mView, mLayoutParams);


        // The view is removed 5000 ms after showing, on the UI thread that added it. Adding an
        // already added view fails, so call show only once per removal.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mActivity.runOnUiThread(() -> mWM.removeView(mView));
            }
        }, SHOW_TIME);
    }


    /**
     * 设置防沉迷按钮点击回调，本回调仅在防沉迷是有效
     */
    public void setAddicationClick(OnAddicationClickListener onAddicationClickListener){
        this.onAddicationClickListener = onAddicationClickListener;
    }

    /**
     * 设置当前游戏时间
     */
    public void setToastTime(String toastTime){
        // The string is stored even when the text view is missing; only the displayed label uses
        // it here.
        mToastTime = toastTime;
        if(mTvTime != null){
            // The label is a fixed prefix followed by the given string, for example "1小时" is shown
            // as 当前已游戏：1小时.
            mTvTime.setText("当前已游戏：" + toastTime);
        }
    }

    /**
     * 防沉迷按钮点击接口
     */
    public interface OnAddicationClickListener{
        void onAddicationClick();
    }
}
