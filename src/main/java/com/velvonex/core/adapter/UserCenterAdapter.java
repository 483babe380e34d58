package com.velvonex.core.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.client.UserCenterChromeClient;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.common.constants.UnionCode;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.usercenter.bean.TabBean;
import com.velvonex.usercenter.internal.HttpRequest;
import com.velvonex.usercenter.widget.UserCenterDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The user centre over the game's activity: a float button in the activity's own window (so no
 * overlay permission is needed) that opens UserCenterDialog with the tabs fetched from the server.
 * After resetLoop the tabs are fetched again every interval and broadcast to the open user centre.
 */
public class UserCenterAdapter {

    private final Context mContext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private UnionUserInfo mUserInfo;

    private View mFloatView;

    private int mLoopInterval;

    private final Runnable mLoop = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(this, mLoopInterval);
            requestTabs(new UnionCallBack<ArrayList<TabBean>>() {
                @Override
                public void onSuccess(ArrayList<TabBean> tabs) {
                    Intent intent = new Intent(UnionCode.IntentParam.getUserCenterUpdate(mContext));
                    intent.setPackage(mContext.getPackageName());
                    intent.putExtra("tab_list", tabs);
                    mContext.sendBroadcast(intent);
                }

                @Override
                public void onFailure(String msg) {
                    LogUtil.d("user centre tabs not updated: " + msg);
                }
            });
        }
    };

    /** Made again when the game moves to another activity: the signed-in user carries over. */
    public UserCenterAdapter(Context context) {
        mContext = context;
        mUserInfo = UnionSDK.getInstance().getUserInfo();
    }

    public Context getContext() {
        return mContext;
    }

    public void setUserInfo(UnionUserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /** Only an activity has a window to hold the button; the button is made on first show. */
    public void showFloatWindow() {
        if (!(mContext instanceof Activity)) {
            return;
        }
        if (mFloatView == null) {
            Activity activity = (Activity) mContext;
            mFloatView = LayoutInflater.from(activity).inflate(R.layout.dalan_uc_float_view, null);
            mFloatView.findViewById(R.id.dalan_uc_float_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserCenter();
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(mFloatView, lp);
        }
        mFloatView.setVisibility(View.VISIBLE);
    }

    public void hideFloatWindow() {
        if (mFloatView != null) {
            mFloatView.setVisibility(View.GONE);
        }
    }

    /** Closes the user centre, stops the tab loop and takes the button off the window. */
    public void release() {
        if (UserCenterDialog.getInstance() != null) {
            UserCenterDialog.getInstance().release();
        }
        mHandler.removeCallbacks(mLoop);
        if (mFloatView != null && mFloatView.getParent() != null) {
            ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
        }
        mFloatView = null;
    }

    /** The file chooser of a user-centre page was started from this activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UserCenterChromeClient.getInstance(mContext).onActivityResult(requestCode, resultCode, data);
    }

    /** Fetches the tabs again every interval ms from now on, and broadcasts them as "tab_list". */
    public void resetLoop(int interval) {
        mLoopInterval = interval;
        mHandler.removeCallbacks(mLoop);
        mHandler.postDelayed(mLoop, interval);
    }

    private void openUserCenter() {
        requestTabs(new UnionCallBack<ArrayList<TabBean>>() {
            @Override
            public void onSuccess(ArrayList<TabBean> tabs) {
                Activity activity = (Activity) mContext;
                if (activity.isFinishing()) {
                    return;
                }
                UserCenterDialog dialog = UserCenterDialog.getInstance(activity);
                dialog.init(mUserInfo, tabs, null);
                dialog.show();
            }

            @Override
            public void onFailure(String msg) {
                UiUtil.showShortToast(mContext, msg);
            }
        });
    }

    /** Answers on the main thread. */
    private void requestTabs(final UnionCallBack<ArrayList<TabBean>> callBack) {
        if (mUserInfo == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("union_user_id", mUserInfo.getUnion_user_id());
        params.put("access_token", mUserInfo.getAccess_token());
        params.put("app_id", SdkInfo.getInstance().getAppId());
        params.put("union_channel", SdkInfo.getInstance().getUnionChannel());
        HttpRequest.getInstance().getFloatingTabInfo(params, new UnionCallBack<ArrayList<TabBean>>() {
            @Override
            public void onSuccess(final ArrayList<TabBean> tabs) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(tabs);
                    }
                });
            }

            @Override
            public void onFailure(final String msg) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(msg);
                    }
                });
            }
        });
    }
}
