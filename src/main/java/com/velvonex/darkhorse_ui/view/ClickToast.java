/*
 * Shows a custom toast at the top of the screen that names an account, with a change-account link
 * that appears only when isSuccess is false. A single static Toast and its views are built on the
 * first showToast and reused afterwards, so later calls only update the text, link visibility and
 * duration. Before each show, the toast's internal window parameters are reached by reflection and
 * set to full width, wrapped height and a fixed pair of flags. setOnToastClickListener attaches to
 * the link view and relies on showToast having run.
 */
package com.velvonex.darkhorse_ui.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonex.darkhorse_res.R;

import java.lang.reflect.Field;

/**
 * 自定义toast
 *
 *
 */
public class ClickToast {
    private static final long SHOW_TIME = 2000;// ms to display the toast
    /**
     * These static views belong to the one shared toast and are null until the first showToast.
     */
    private static LinearLayout mRoot;
    private static TextView mTvChange;
    private static TextView mTvAccount;
    private static Handler mHandler = new Handler();
    private static Toast mToast;
    private static Context mContext;

    /**
     * 显示，并设置显示时间
     */
    public static void showToast(Context context, String account, boolean isSuccess, int duration) {
        mContext = context;
        // Only one toast exists. The view is built once; each call sets its account, switch link
        // and duration.
        if (mToast == null) {  //只有mToast==null时才创建
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(com.velvonex.darkhorse_ui.R.layout.darkhorse_toast_second_login, null);
            mTvChange = view.findViewById(R.id.darkhorse_tv_change_account);
            mTvAccount = view.findViewById(R.id.tv_auth_account);
            mRoot = view.findViewById(R.id.ll_dialog_root);
            // Created with empty text; the inflated layout then replaces the default view, and the
            // gravity pins it to the top edge.
            mToast = Toast.makeText(context.getApplicationContext(), "", duration);
            mToast.setGravity(Gravity.TOP, 0, 0);
            mToast.setView(view);
        }
        // The link is hidden on success and shown otherwise.
        mTvChange.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
        mTvAccount.setText(account);
        mToast.setDuration(duration);

        try {
            // Reads the toast's private mTN and then its mParams; if either field is absent, the
            // exception is printed and the toast shows with its own parameters.
            Object mTN = getField(mToast, "mTN");
            if (mTN != null) {
                Object mParams = getField(mTN, "mParams");
                if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
                    // Assigning flags outright replaces every flag already set, leaving only
                    // keep-screen-on and not-focusable.
                    params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//设置flag
                    params.width = WindowManager.LayoutParams.MATCH_PARENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mToast.show();
    }

    /**
     * 设置点击事件
     */
    public static void setOnToastClickListener(View.OnClickListener listener) {
        // mTvChange is assigned only in showToast, so that must run first.
        mTvChange.setOnClickListener(listener);
    }

    /**
     * 通过反射获取对象的字段值
     */
    private static Object getField(Object object, String name)
            throws NoSuchFieldException, IllegalAccessException {
        Object retobj = null;
        // getDeclaredField looks only at the object's own class, not its superclasses, and throws
        // when the name is absent.
        Field field = object.getClass().getDeclaredField(name);
        if (field != null) {
            field.setAccessible(true);
            retobj = field.get(object);
        }
        return retobj;
    }

    /**
     * 自定义进入动画
     */
    private static void animationIn() {
        // Slides the root in and schedules the slide-out after SHOW_TIME, 2000 ms.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.darkhorse_slide_top_in);
        mRoot.startAnimation(animation);

        mHandler.postDelayed(() -> animationOut(), SHOW_TIME);
    }

    /**
     * 自定义退出动画
     */
    private static void animationOut() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.darkhorse_slide_top_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Fill-after keeps the root at the animation's end position instead of letting it snap
        // back.
        animation.setFillAfter(true);
        mRoot.startAnimation(animation);
    }
}
