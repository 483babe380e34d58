/*
 * Carries out the SDK's game-facing actions. init fills SdkInfo and DeviceInfo, requests the
 * notice and registers an observer that stores each ObserverManager event through
 * AnalysisEventDao. notice, login and pay open SDK screens through one start helper, and exit
 * shows a confirmation dialog. Results come back through the inner wrapper callbacks, which log
 * and forward to the game, and through UnionSDK's static callbacks that the screens and the dialog
 * call. init must run first, because it sets the application context that the event recorder and
 * logout use.
 */
package com.velvonex.core.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.DeviceInfo;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.db.AnalysisEventDao;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.interfaces.ExitCallBack;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.server.observer.EventMessage;
import com.velvonex.core.server.observer.ObserverManager;
import com.velvonex.core.server.push.PushManager;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_ui.activity.AutoActivity;
import com.velvonex.darkhorse_ui.activity.LoginActivity;
import com.velvonex.darkhorse_ui.pay.NativePayActivity;
import com.velvonex.darkhorse_ui.react.DhReactActivity;

/**
 * 游戏接口的具体动作：初始化、公告、登录页面、注销、支付页面、退出确认
 */
public class LogicAction {

    //公告页面的请求码，UnionSDK.onActivityResult 收到 RESULT_OK 后继续登录
    public static final int NOTICE_REQUEST_CODE = 10010;

    /**
     * init sets this application context, and it stays null until then, which LogoutInnerCallback
     * checks.
     */
    private Context mContext;

    //把 ObserverManager 的事件记为统计事件
    private final ObserverManager.Observer mEventRecorder = new ObserverManager.Observer() {
        @Override
        public void update(EventMessage message) {
            // An event without a name is recorded as its numeric code in text, so code 3 becomes
            // "3".
            String event = message.getEvent() != null ? message.getEvent() : String.valueOf(message.getCode());
            LogUtil.d("record event " + event);
            // This uses the context from init, and the observer is registered only after that
            // context is set.
            AnalysisEventDao.getInstance(mContext).add(event);
        }
    };

    public void init(Context context, InitInnerCallback initInnerCallback) {
        // The application context is kept instead of the caller, which may be an activity.
        mContext = context.getApplicationContext();
        SdkInfo.getInstance().init(context);
        DeviceInfo.getInstance().init(context);
        PushManager.requestNotice(context);
        // From here on, every event posted to ObserverManager is stored as an analysis event.
        ObserverManager.getInstance().addObserver(mEventRecorder);
        // Success is reported at once with null, so the game's init callback receives no object.
        initInnerCallback.onSuccess(null);
    }

    /**
     * 有公告时打开公告页面；requestCode 为 NOTICE_REQUEST_CODE 时关闭公告后继续登录
     */
    public void notice(Context context, int requestCode) {
        // When the notice text is null or empty nothing opens, and the caller then gets no
        // activity result.
        if (TextUtils.isEmpty(new PushManager().getNoticeInfo())) {
            LogUtil.d("no notice");
            return;
        }
        // These flags are set before the start, so the React page opens as the notice page and the
        // notice counts as shown.
        PushManager.sNoticeShowed = true;
        DhReactActivity.isNoticePage = true;
        start(context, new Intent(context, DhReactActivity.class), requestCode);
    }

    /**
     * 保存过当前账号时自动登录，否则打开登录页面；结果由页面交给 UnionSDK.sLoginInnerCallback
     */
    public void login(Context context, UnionCallBack<LoginResponse> loginInnerCallback) {
        if (context == null) {
            loginInnerCallback.onFailure("UnionSDK login fail,context can not be null");
            return;
        }
        // A saved password under the key cur means a current account exists. In that case
        // AutoActivity opens, otherwise LoginActivity.
        String cur = UserDao.getInstance(context.getApplicationContext()).findPassword("cur");
        Class<?> page = TextUtils.isEmpty(cur) ? LoginActivity.class : AutoActivity.class;
        // Request code -1 asks for no result. The page reports through
        // UnionSDK.sLoginInnerCallback, so loginInnerCallback is used here only for the
        // null-context failure.
        start(context, new Intent(context, page), -1);
    }

    public void logout(Context context, LogoutInnerCallback logoutInnerCallback) {
        // Without a logout callback the call is logged and dropped, and the game hears nothing.
        if (logoutInnerCallback == null) {
            LogUtil.e("UnionSDK logout fail,请先调用setLogoutCallBack");
            return;
        }
        // No server call happens here. LogoutInnerCallback clears the login state and notifies the
        // game.
        logoutInnerCallback.onSuccess(null);
    }

    public void pay(Context context, UnionUserInfo unionUserInfo, PayInfo payInfo) {
        Intent intent = new Intent(context, NativePayActivity.class);
        // The order and the signed-in user both travel as extras under NativePayActivity's keys.
        intent.putExtra(NativePayActivity.PAY_INFO, payInfo);
        intent.putExtra(NativePayActivity.PAY_USER_INFO, unionUserInfo);
        start(context, intent, -1);
    }

    /**
     * 退出确认框：确定回调 onExit，取消回调 onContinueGame
     */
    public void exit(Context context) {
        new AlertDialog.Builder(context)
                .setMessage("确定要退出游戏吗？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This reads the static UnionSDK.sExitInnerCallback, which must be set
                        // before the dialog is shown.
                        UnionSDK.sExitInnerCallback.onExit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button cancels instead of dismissing, so the cancel
                        // listener fires. A back press also cancels, so every close that is not an
                        // exit reaches onContinueGame.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UnionSDK.sExitInnerCallback.onContinueGame();
                    }
                })
                .show();
    }

    private void start(Context context, Intent intent, int requestCode) {
        // An activity starts the screen for a result with the given code. Any other context needs
        // FLAG_ACTIVITY_NEW_TASK, and then no result comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public class InitInnerCallback implements UnionCallBack {
        private final UnionCallBack mCallBack;

        public InitInnerCallback(UnionCallBack unionCallBack) {
            mCallBack = unionCallBack;
        }

        @Override
        public void onSuccess(Object o) {
            LogUtil.d("init onSuccess");
            // The result is forwarded unchanged after logging, and mCallBack is called without a
            // null check.
            mCallBack.onSuccess(o);
        }

        @Override
        public void onFailure(String msg) {
            LogUtil.e("init onFailure " + msg);
            mCallBack.onFailure(msg);
        }
    }

    /**
     * 注销：在主线程清除登录标识、隐藏悬浮窗，再通知游戏（用户中心页面的脚本在 JavaBridge 线程调用）
     */
    public class LogoutInnerCallback implements UnionCallBack {
        private final UnionCallBack mCallBack;

        public LogoutInnerCallback(UnionCallBack unionCallBack) {
            mCallBack = unionCallBack;
        }

        @Override
        public void onSuccess(final Object o) {
            // One main-thread task clears is_login, hides the float button and then tells the
            // game, so the game's callback runs with the logged-out state already in place.
            UiUtil.runOnMain(() -> {
                // If init never ran, this step is skipped and the is_login flag keeps its old
                // value.
                if (mContext != null) {
                    PreferenceUtil.putBoolean(mContext, "is_login", false);
                }
                UnionSDK.getInstance().hideFloatWindow();
                mCallBack.onSuccess(o);
            });
        }

        @Override
        public void onFailure(String msg) {
            // A failure is forwarded without any clearing, so is_login and the float button stay
            // as they were.
            mCallBack.onFailure(msg);
        }
    }

    public class ExitInnerCallback implements ExitCallBack {
        private final ExitCallBack mCallBack;

        public ExitInnerCallback(ExitCallBack exitCallBack) {
            mCallBack = exitCallBack;
        }

        @Override
        public void onExit() {
            LogUtil.d("exit onExit");
            // This only logs and forwards, and finishing the game is left to the game's onExit.
            mCallBack.onExit();
        }

        @Override
        public void onContinueGame() {
            LogUtil.d("exit onContinueGame");
            mCallBack.onContinueGame();
        }
    }
}
