/*
 * Serves as the single entry point a game calls for init, login, logout, pay, exit, role reporting
 * and Activity lifecycle forwarding, handing most of the work to LogicAction, LoginManager,
 * PayManager and a user-center adapter. setLogoutCallBack must run before init, or init reports
 * failure. Init starts a bundle load, a transfer-account check, a signature check and a cheat-info
 * request. Login waits for the bundle load through mSkinLoadComplete and mLoginNotConsume, then
 * shows the transfer UI, a notice or the real login. A successful login ends in onLoginRsp, which
 * stores the user info that pay and role reporting need and enables the float window.
 */
package com.velvonex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvonex.core.action.LogicAction;
import com.velvonex.core.action.UiAction;
import com.velvonex.core.action.VerifyAction;
import com.velvonex.core.adapter.UserCenterAdapter;
import com.velvonex.core.client.UserCenterChromeClient;
import com.velvonex.core.common.analysis.AnalysisManager;
import com.velvonex.core.common.analysis.OurAnalysisManager;
import com.velvonex.core.common.bean.CheatEntity;
import com.velvonex.core.common.bean.DeviceInfo;
import com.velvonex.core.common.bean.JhGameInfo;
import com.velvonex.core.common.bean.LoginInfo;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.httpServer.AccountHttpHelper;
import com.velvonex.core.interfaces.ExitCallBack;
import com.velvonex.core.interfaces.IActivityLifecycle;
import com.velvonex.core.interfaces.IUnionSdk;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.react.BundleManager;
import com.velvonex.core.react.NativeLogic;
import com.velvonex.core.react.view.CustomToast;
import com.velvonex.core.server.account.AccountVerifyManager;
import com.velvonex.core.server.account.TransformManager;
import com.velvonex.core.server.login.LoginManager;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.server.observer.EventMessage;
import com.velvonex.core.server.observer.ObserverManager;
import com.velvonex.core.server.pay.PayManager;
import com.velvonex.core.server.push.PushManager;
import com.velvonex.core.server.share.ShareBean;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.UiUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnionSDK implements IActivityLifecycle, IUnionSdk {

    //注销时的回调实例
    public static LogicAction.LogoutInnerCallback sLogoutInnerCallback = null;

    //游戏退出回调实例
    public static LogicAction.ExitInnerCallback sExitInnerCallback = null;

    //支付回调实例
    public static PayManager.PayInnerCallback sPayInnerCallback = null;

    //登录回调实例
    public static LoginManager.LoginInnerCallback sLoginInnerCallback = null;

    private UnionSDK() {

    }

    private static UnionSDK sInstance;

    /**
     * Lazily creates the instance on the first call and returns that same instance afterwards, so
     * every caller shares the flags and callbacks below.
     */
    public static UnionSDK getInstance() {
        if (sInstance == null) {
            sInstance = new UnionSDK();
        }
        return sInstance;
    }

    /**
     * Set by init, replaced by onStart when a different Activity starts, and set to null by
     * onDestroy. reLogin, onActivityResult and getGameShareInfo use this rather than the context
     * passed to login.
     */
    public Context mContext;

    /**
     * Null until onLoginRsp runs. pay reports failure while it is null, and uploadUserData stores
     * role info but skips reporting.
     */
    private UnionUserInfo mUserInfo;

    /**
     * Created in init, rebuilt in onStart for a new Activity and released in onDestroy. It is null
     * before init, so every use checks it first.
     */
    private UserCenterAdapter mUserCenterAdapter;

    private UserCenterChromeClient userCenterChromeClient;

    //skinLoad是否加载完成过
    private boolean mSkinLoadComplete = false;

    //加载未完成时，是否有尚未处理的login操作
    private boolean mLoginNotConsume = false;

    //转移登录信息，校验失败或登录成功后置为空
    private LoginInfo mLoginInfo = null;

    //标志第二次登录成功
    private boolean mSecondLoginSuc = false;

    private LogicAction mLogicAction = new LogicAction();

    //进入游戏
    public final int ENTER_SERVER = 1;

    //创建角色
    public final int CREATE_ROLE = 2;

    //角色升级
    public final int UPDATE_LEVEL = 3;

    //购买商品
    public final int BUY_ITEM = 4;


    /**
     * Must be called before init, which reports failure while sLogoutInnerCallback is still null.
     * A null callback throws at once because there is nothing to report the failure to.
     */
    @Override
    public void setLogoutCallBack(UnionCallBack unionCallBack) {
        LogUtil.d("UnionSDK setLogoutCallBack");

        if (unionCallBack == null) {
            String msg = "UnionSDK logout fail,UnionCallBack can not be null";
            throw new RuntimeException(msg);
        }

        sLogoutInnerCallback = mLogicAction.new LogoutInnerCallback(unionCallBack);
    }

    @Override
    public void init(final Context context, final UnionCallBack unionCallBack) {
        LogUtil.d("UnionSDK init");

        // The wrapper is built before the null check, so a null callback still reaches the throw
        // below. A null context is reported through the callback instead.
        LogicAction.InitInnerCallback initInnerCallback = mLogicAction.new InitInnerCallback(unionCallBack);

        if (unionCallBack == null) {
            String msg = "UnionSDK init fail,UnionCallBack can not be null";
            throw new RuntimeException(msg);
        }

        if (context == null) {
            String msg = "UnionSDK init fail,context can not be null";
            LogUtil.e(msg);
            initInnerCallback.onFailure(msg);
            return;
        }

        if (sLogoutInnerCallback == null) {
            String msg = "UnionSDK init fail,請把setLogoutCallBack放在init接口前調用";
            LogUtil.e(msg);
            initInnerCallback.onFailure(msg);
            return;
        }

        // LogicAction gets the context before mContext is assigned, so it does not depend on this
        // field being set.
        mLogicAction.init(context, initInnerCallback);

        this.mContext = context;
        mUserCenterAdapter = new UserCenterAdapter(context);
        userCenterChromeClient = UserCenterChromeClient.getInstance(context);

        // Hidden again in skinLoadFinish, which both outcomes of the bundle load reach.
        UiUtil.showProgressDialog(mContext);

        // Success and failure both mark the load complete, so a failed bundle load still lets a
        // waiting login go ahead instead of blocking it forever.
        BundleManager.getInstance().init(context, new UnionCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                mSkinLoadComplete = true;
                skinLoadFinish();
            }

            @Override
            public void onFailure(String msg) {
                mSkinLoadComplete = true;
                skinLoadFinish();
            }
        });

        // The outcome decides the login path. A LoginInfo makes login open the transfer UI, and a
        // failure leaves the field null so login goes through reLogin.
        TransformManager.verifyTransferAppId(context, new UnionCallBack<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                mLoginInfo = loginInfo;
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d("verifyTransferAppId:" + msg);
                mLoginInfo = null;
            }
        });

        //校验签名
        VerifyAction.verifySign(context);

        //获取作弊用户信息
        requestVirtualCode();
    }

    /**
     * Uses mContext, which init has just set. Neither outcome changes any state held in this
     * class.
     */
    private void requestVirtualCode() {
        AccountVerifyManager.requestVirtualCode(mContext, new UnionCallBack<CheatEntity>() {

            @Override
            public void onSuccess(CheatEntity cheatEntity) {

            }

            @Override
            public void onFailure(String msg) {

            }

        });
    }

    /**
     * Runs a login that was requested while the bundle was still loading. The flag is cleared
     * before reLogin so a later completion does not start the login a second time.
     */
    private void skinLoadFinish() {
        UiUtil.hideProgressDialog(mContext);
        if (mLoginNotConsume) {
            mLoginNotConsume = false;
            reLogin();
        }
    }

    /**
     * The caller's callback is stored in the static sLoginInnerCallback before it is null-checked.
     * The passed context is only checked for null. Every later step uses mContext, including a
     * deferred reLogin from skinLoadFinish.
     */
    @Override
    public void login(final Context context, UnionCallBack<LoginResponse> unionCallBack) {
        LogUtil.d("UnionSDK login");

        sLoginInnerCallback = LoginManager.getInstance().new LoginInnerCallback(unionCallBack);

        if (unionCallBack == null) {
            String msg = "UnionCallBack<LoginResponse> can not be null.";
            throw new RuntimeException(msg);
        }

        if (context == null) {
            String msg = "UnionSDK login fail,context can not be null";
            LogUtil.e(msg);
            sLoginInnerCallback.onFailure(msg);
            return;
        }

        //用户调用login时，如果init中的skinLoad没有加载完成，
        //则置mLoginNotConsume,等加载完成后，再调用一次login
        if (!mSkinLoadComplete) {
            // Returns without calling back. skinLoadFinish finishes the login later, using the
            // stored sLoginInnerCallback.
            mLoginNotConsume = true;
            return;
        }

        //进入游戏检测转移登录
        if (mLoginInfo == null) {
            // No transfer info means a normal login. Otherwise the transfer UI gets mLoginInfo,
            // which onLoginRsp clears after a successful login.
            reLogin();
        } else {
            transformAccount();
        }
    }

    //账号转移
    private void transformAccount() {
        UiAction uiAction = new UiAction();
        uiAction.invokeTransferUI(mContext, mLoginInfo);

    }

    //有未显示的公告时先显示公告，否则直接登录
    public void reLogin() {
        // Shows the notice first when PushManager has non-empty notice text that has not been
        // shown yet. The notice is started with NOTICE_REQUEST_CODE, and a RESULT_OK for that code
        // in onActivityResult continues into the login.
        PushManager pushManager = new PushManager();
        if (pushManager.getNoticeInfo() != null && pushManager.getNoticeInfo().length() > 0 && !PushManager.sNoticeShowed) {
            mLogicAction.notice(mContext, LogicAction.NOTICE_REQUEST_CODE);
        } else {
            mLogicAction.login(mContext, sLoginInnerCallback);
        }
    }


    @Override
    public void onLoginRsp(Context context, UnionUserInfo userInfo) {
        LogUtil.d("UnionSDK onLoginRsp");

        LogUtil.d("UnionSDK UnionUserInfo = " + userInfo);

        // The stored account under the "cur" key is copied into userInfo before the adapter and
        // mUserInfo receive it. saveLoginAccount below then saves this same value.
        userInfo.setUnion_user_account(UserDao.getInstance(context.getApplicationContext()).findPassword("cur"));
        mUserCenterAdapter.setUserInfo(userInfo);
        this.mUserInfo = userInfo;

        if(!PushManager.sNoticeShowed){
            LogUtil.d("UnionSDK onLoginRsp  ： notice");
            // Uses request code 0, so onActivityResult starts another login only if
            // NOTICE_REQUEST_CODE also equals 0.
            mLogicAction.notice(context,0);
        }
        //上报设备及应用信息
        OurAnalysisManager.uploadDeviceAppInfo(context, userInfo.getAccess_token());

        NativeLogic.getInstance().onLoginResp(userInfo.getAccess_token());

        //将转移登录信息置为null
        mLoginInfo = null;

        // Must be set before showFloatWindow below. The window also needs the "is_login"
        // preference to be true.
        mSecondLoginSuc = true;

        LogUtil.d("UnionSDK onLoginRsp   mSecondLoginSuc  = " + mSecondLoginSuc);

        //登录成功显示悬浮框
        showFloatWindow(context);
        //用来统计登录日志 ,但不用这个参数
        AnalysisManager.newInstance().login("heima");
        //保存union_user_account
        AccountVerifyManager.saveLoginAccount(context, userInfo.getUnion_user_account());
        //登录成功获取游戏分享内容
        getGameShareInfo();
    }

    /**
     * Any callbacks passed here are ignored, and the stored sLogoutInnerCallback is used instead.
     * After onDestroy that field is null. mUserInfo is not cleared here.
     */
    @Override
    public void logout(Context context, UnionCallBack... logoutInnerCallback) {
        mLogicAction.logout(context, sLogoutInnerCallback);
        hideFloatWindow();
    }

    @Override
    public void uploadUserData(Activity context, JSONObject params) {
        if (params == null) {
            return;
        }
        // optInt returns 0 when "action" is missing. Purchases (4) return before role info is
        // stored. Any value other than 1, 2 or 4 is reported as "upload_role". For example, a
        // missing action gives 0, which is stored and reported as "upload_role".
        int action = params.optInt("action");
        if (action == BUY_ITEM) {
            return;
        }
        JhGameInfo jhGameInfo = new JhGameInfo();
        LogUtil.d("" + params);
        jhGameInfo.setRole_id(params.optString("roleID"));
        jhGameInfo.setRole_level(params.optString("roleLevel"));
        jhGameInfo.setRole_name(params.optString("roleName"));
        jhGameInfo.setServer_id(params.optString("serverID"));
        jhGameInfo.setServer_name(params.optString("serverName"));

        LogUtil.d("jhGameInfo:" + jhGameInfo.toString());

        // Role info is saved even before login. Only the upload below needs mUserInfo.
        SdkInfo.getInstance().setRoleInfo(jhGameInfo);

        if (mUserInfo != null) {

            if (action == CREATE_ROLE) {
                //上报创建角色
                OurAnalysisManager.uploadRoleInfo(mUserInfo.getUnion_user_id(), mUserInfo.getAccess_token(), "create_role");

            } else if (action == ENTER_SERVER) {
                //上报进入服务器
                OurAnalysisManager.uploadRoleInfo(mUserInfo.getUnion_user_id(), mUserInfo.getAccess_token(), "enter_server");

            } else {
                //上报角色升级
                OurAnalysisManager.uploadRoleInfo(mUserInfo.getUnion_user_id(), mUserInfo.getAccess_token(), "upload_role");
            }
        }

    }

    @Override
    public void pay(Context context, PayInfo payInfo, UnionCallBack unionCallBack) {


        LogUtil.d("UnionSDK pay");

        LogUtil.d("setUserInfo = " + mUserInfo);
        LogUtil.d("payInfo = " + payInfo);

        // As in login, the wrapper is created before the null check. A null context or a missing
        // login is then reported through it, while a null callback throws.
        sPayInnerCallback = new PayManager.PayInnerCallback(unionCallBack);

        if (unionCallBack == null) {
            String msg = "UnionSDK pay fail,UnionCallBack can not be null";
            throw new RuntimeException(msg);
        }

        if (context == null) {
            String msg = "UnionSDK pay fail,context can not be null";
            LogUtil.e(msg);
            sPayInnerCallback.onFailure(msg);
            return;
        }

        if (mUserInfo == null) {
            String msg = "UnionSDK pay fail,please login first";
            LogUtil.e(msg);
            sPayInnerCallback.onFailure(msg);
            return;
        }

        ObserverManager.getInstance().notifyObservers(new EventMessage("sdk_pay_invoke_action_client", context));
        //判断payInfo的属性是否为空
        Class payInfoClass = payInfo.getClass();
        Field[] fields = payInfoClass.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                if (!field.getName().equals("union_extend") && !field.getName().equals("pay_type")) {
                    if (field.get(payInfo) == null) {
                        String msg = field.getName() + " can not be " + field.get(payInfo);
                        LogUtil.e(msg);
                    } else if (field.get(payInfo).getClass().getName().equals(Integer.class.getName())) {
                        if ((int) field.get(payInfo) == 0) {
                            String msg = field.getName() + " can not be " + field.get(payInfo);
                            LogUtil.e(msg);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        //判断UnionUserInfo的属性是否为空
        Class userInfoClass = mUserInfo.getClass();
        Field[] userInfoFields = userInfoClass.getDeclaredFields();
        for (Field field : userInfoFields) {
            field.setAccessible(true);
            try {
                if (!field.getName().equals("union_app_id") && !field.getName().equals("union_channel")) {
                    if (field.get(mUserInfo) == null) {
                        String msg = field.getName() + " can not be " + field.get(mUserInfo);
                        LogUtil.e(msg);
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        mLogicAction.pay(context, mUserInfo, payInfo);
        // Each payment request also sends an "upload_role" report with the current user's id and
        // token.
        OurAnalysisManager.uploadRoleInfo(mUserInfo.getUnion_user_id(), mUserInfo.getAccess_token(), "upload_role");
    }

    @Override
    public void exit(final Context context, ExitCallBack exitCallBack) {
        LogUtil.d("UnionSDK exit");

        sExitInnerCallback = mLogicAction.new ExitInnerCallback(exitCallBack);

        if (exitCallBack == null) {
            String msg = "UnionSDK exit fail,UnionCallBack can not be null";
            throw new RuntimeException(msg);
        }

        // With no context, the exit callback is told to continue the game rather than exit.
        if (context == null) {
            String msg = "UnionSDK exit fail,context can not be null";
            LogUtil.e(msg);
            sExitInnerCallback.onContinueGame();
            return;
        }

        mLogicAction.exit(context);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        LogUtil.d("UnionSDK onCreate");

        // Observers receive 501 on create, 502 on pause and 503 on resume, each with the Activity.
        ObserverManager.getInstance().notifyObservers(new EventMessage(501, activity));
    }

    @Override
    public void onStart(Activity activity) {
        LogUtil.d("UnionSDK onStart");
        // When the game moves to another Activity, the adapter, chrome client and mContext are
        // rebound to it and the old adapter is released. This only happens after init has created
        // an adapter.
        if (mUserCenterAdapter != null && mUserCenterAdapter.getContext() != activity) {
            this.mContext = activity;
            mUserCenterAdapter.release();
            mUserCenterAdapter = new UserCenterAdapter(activity);
            userCenterChromeClient = UserCenterChromeClient.getInstance(activity);
        }

    }

    @Override
    public void onResume(Activity activity) {
        // Paired with onPause, which hides the window. Before login, mSecondLoginSuc is false, so
        // nothing is shown.
        showFloatWindow(activity);
        ObserverManager.getInstance().notifyObservers(new EventMessage(503, activity));
        activity.sendBroadcast(new Intent().setAction("com.dalan.onResume"));
        /**上传活动时长*/
        AnalysisManager.newInstance().onResume(activity);
    }


    /**
     * All three must hold: the "is_login" preference is true, a login has succeeded
     * (mSecondLoginSuc), and the adapter exists.
     */
    private void showFloatWindow(Context context) {
        //获取登录标识
        boolean innerLogin = PreferenceUtil.getBoolean(context, "is_login");
        LogUtil.d("innerLogin:" + innerLogin + ",mSecondLoginSuc:" + mSecondLoginSuc + " mUserCenterAdapter = " + mUserCenterAdapter);

        if (innerLogin) {
            if (mSecondLoginSuc && mUserCenterAdapter != null) {
                mUserCenterAdapter.showFloatWindow();
            }
        }
    }


    public void hideFloatWindow() {
        if (mUserCenterAdapter != null) {
            mUserCenterAdapter.hideFloatWindow();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtil.d("onWindowFocusChanged");


    }

    @Override
    public void onPause(Activity activity) {
        LogUtil.d("UnionSDK onPause");

        if (mUserCenterAdapter != null) {
            mUserCenterAdapter.hideFloatWindow();
        }
        ObserverManager.getInstance().notifyObservers(new EventMessage(502, activity));
        activity.sendBroadcast(new Intent().setAction("com.dalan.onPause"));
        /**上传活动时长*/
        AnalysisManager.newInstance().onPause(activity);

        //暂停时取消当前显示的toast
        CustomToast.getInstance().cancelToast();
    }

    @Override
    public void onStop(Activity activity) {
        LogUtil.d("UnionSDK onStop");
        activity.sendBroadcast(new Intent().setAction("com.dalan.onStop"));
    }

    @Override
    public void onDestroy(Activity activity) {
        LogUtil.d("UnionSDK onDestroy");

        /** 重置登录标识 */
        PreferenceUtil.putBoolean(activity.getApplicationContext(), "is_login", false);
        sLogoutInnerCallback = null;

        mContext = null;
        if (mUserCenterAdapter != null) {
            mUserCenterAdapter.release();
        }


        DeviceInfo.getInstance().onDestroy(activity);
        CustomToast.getInstance().release();

    }

    @Override
    public void onRestart(Activity activity) {
        LogUtil.d("UnionSDK onRestart");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("UnionSDK onActivityResult");
        if (mUserCenterAdapter != null) {
            mUserCenterAdapter.onActivityResult(requestCode, resultCode, data);
        }

        // Forwards the result to the adapter and the chrome client. An accepted notice started by
        // reLogin continues into the real login with the stored callback.
        if (requestCode == LogicAction.NOTICE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mLogicAction.login(mContext, sLoginInnerCallback);
        }
        if (userCenterChromeClient != null) {
            userCenterChromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void resetLoop(int interval) {
        if (mUserCenterAdapter != null) {
            mUserCenterAdapter.resetLoop(interval);
        }
    }

    /**
     * With mSkinLoadComplete false, the next login is deferred until a bundle load completes
     * again, and in this class only init starts one. Resetting sNoticeShowed lets the notice
     * appear again.
     */
    public void onInnerRelease() {
        mSkinLoadComplete = false;
        mLoginNotConsume = false;
        mSecondLoginSuc = false;
        PushManager.sNoticeShowed = false;
    }

    public UnionUserInfo getUserInfo() {
        return mUserInfo;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Lets other code turn the float-window gate in showFloatWindow on or off outside onLoginRsp.
     */
    public void setSecondLoginSuc(boolean secondLoginSuc) {
        this.mSecondLoginSuc = secondLoginSuc;
    }

    /**
     * Needs a non-null mUserInfo, so it is called from onLoginRsp after that field is set.
     * share_time is in seconds, for example 1700000000123 ms gives 1700000000.
     */
    public void getGameShareInfo() {
        Map<String, Object> params = new HashMap<>();
        params.put("share_user_id", mUserInfo.getUnion_user_id());
        params.put("share_time", System.currentTimeMillis() / 1000);
        AccountHttpHelper.getInstance().getShareInfo(params, new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The untyped result is cast to ShareBean. When a share URL is present, the saved
                // "shareInfo" string is built from the game name, the content, and the URL with
                // uid, cid and gid query values appended.
                ShareBean shareBean = (ShareBean) o;
                if (shareBean != null && shareBean.getShare_url() != null && !TextUtils.isEmpty(shareBean.getShare_url())) {
                    LogUtil.d("分享信息 = " + shareBean.getGame_name() + "," + shareBean.getContent() + "点击：" + shareBean.getShare_url() + "?uid=" + mUserInfo.getUnion_user_id() + "&cid=" + shareBean.getId() + "&gid=" + SdkInfo.getInstance().getAppId());
                    PreferenceUtil.putString(mContext, "shareInfo", shareBean.getGame_name() + "," + shareBean.getContent() + "点击：" + shareBean.getShare_url() + "?uid=" + mUserInfo.getUnion_user_id() + "&cid=" + shareBean.getId() + "&gid=" + SdkInfo.getInstance().getAppId());
                } else {
                    // Both a missing URL and a failed request write an empty string, so an older
                    // share text is never left behind.
                    PreferenceUtil.putString(mContext, "shareInfo", "");
                }
            }

            @Override
            public void onFailure(String msg) {
                LogUtil.d("获取分享配置失败 msg = " + msg);
                PreferenceUtil.putString(mContext, "shareInfo", "");
            }
        });
    }
}
