/*
 * Hosts the React Native UI and decides which registered component it opens. getMainComponentName
 * checks, in this order, a one-shot notice flag, a one-shot pageType, the stored user-agreement
 * preference, the saved account list and stored password, and the last-login preference. Callers
 * set the static isNoticePage or pageType before getMainComponentName runs, and each is reset once
 * read. The activity also hides the soft keyboard on touches outside a focused EditText and
 * forwards configuration changes to NativeLogic. NativeLogic.sCanGoback decides whether the back
 * key is handled.
 */
package com.velvonex.darkhorse_ui.react;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.react.MyReactActivity;
import com.velvonex.core.UnionApplication;
import com.velvonex.core.common.bean.UserInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.react.NativeLogic;
import com.velvonex.core.server.login.LoginManager;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;

import java.util.List;

public class DhReactActivity extends MyReactActivity {

    /**
     * Static so a caller can set them without an Intent; getMainComponentName clears each after
     * use, so the next launch falls back to normal routing.
     */
    public static boolean isNoticePage = false;
    public static final String NOTICE_PAGER = "notice_pager";
    public static String pageType;
    public static final String BIND_TEL = "BindTel";
    public static final String LOGIN_SUCCESS = "LoginSuccess";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These window changes come before super.onCreate, since a window feature has to be
        // requested before any content is set.
        getWindow().setBackgroundDrawable(null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // NativeLogic is initialised with this activity; the configuration and back-key handling
        // below go through the same singleton.
        NativeLogic.getInstance().init(this);
        LogUtil.d("DhReactActivity");
    }

    @Override
    protected String getMainComponentName() {
        LogUtil.e("DhReactActivity = getMainComponentName");
        if (isNoticePage){
            isNoticePage=false;
            return "ShowNoticeInfo";
        }else {

            // Only BindTel and LoginSuccess are honoured; any other non-empty pageType is cleared
            // and routing continues as if none were set.
            if(!TextUtils.isEmpty(pageType)){
                if(BIND_TEL.equals(pageType)) {
                    pageType = "";
                    return BIND_TEL;
                }else if(LOGIN_SUCCESS.equals(pageType)){
                    pageType = "";
                    return LOGIN_SUCCESS;
                }
                pageType = "";
            }
            // Defaults to true, so with no stored value the agreement page opens first.
            boolean appFirstIn = getBoolean(UnionApplication.getContext(), "agree_user_agentment", true);
            if (appFirstIn) {
                return "UserAgentment";
            } else {
                List<UserInfo> list = UserDao.getInstance(this).findAllByTimeOrder();
                // A first launch according to LoginManager, or no saved users, leads to one-key
                // registration.
                if (LoginManager.isFirstIn(this) || list == null || list.size() == 0) {
                    return "OneKeyRegister";
                } else {
                    // A stored password under the key cur plus a true or missing last_login_status
                    // leads to AutoLogin; otherwise the Login page is shown.
                    if (!TextUtils.isEmpty(UserDao.getInstance(this).findPassword("cur"))) {
                        boolean isFirst = getBoolean(UnionApplication.getContext(), "last_login_status", true);
                        if (isFirst) {
                            //自动登录
                            LogUtil.e("DhReactActivity = AutoLogin");
                            return "AutoLogin";
                        } else {
                            //切换账号页面
                            LogUtil.e("DhReactActivity = Login2");

                            return "Login";
                        }
                    } else {
                        //切换账号页面
                        LogUtil.e("DhReactActivity = Login");
                        return "Login";
                    }

                }
            }
        }
    }

    /**
     * A null context returns the default without reading preferences.
     */
    public static boolean getBoolean(Context context, String tag, boolean defaultValue) {
        if (context != null) {
            return PreferenceUtil.getBoolean(context, tag, defaultValue);
        }
        return defaultValue;
    }


    /**
     * 点击输入框外部时隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Acts only on UP or MOVE while an EditText has focus, and leaves views from the
        // android.webkit package alone.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Maps the raw screen touch into the focused view's parent coordinates so it can be
            // tested against left, right, top and bottom. Example: a view at screen x 100 with
            // left 20 and right 220, touched at raw x 350, gives 350 + 20 - 100 = 270, past the
            // right edge, so the keyboard is hidden.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop()
                    || y > v.getBottom()) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        // The event is always passed on, so hiding the keyboard does not consume the touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NativeLogic.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while NativeLogic.sCanGoback is false.
        if (NativeLogic.sCanGoback) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The window is hidden while paused and shown again in onResume.
        setVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVisible(true);
    }
}
