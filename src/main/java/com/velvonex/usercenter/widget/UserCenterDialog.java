/*
 * Shows a full-screen user-center dialog with a tab list on the left and a ViewPager holding one
 * web page per tab. init must run before show: it stores the user info and tab list, picks the
 * starting tab, builds the pages, wires listeners and registers a broadcast receiver that swaps in
 * new tab data. Clicking a row switches the page, except for the tab whose text is "分享", which
 * opens the system share chooser instead. Each row's red point compares the tab's tab_point with a
 * version stored in preferences, and hideTabPoint stores the newer version. onStop unregisters the
 * receiver and sets the SDK polling interval back.
 */
package com.velvonex.usercenter.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.common.constants.UnionCode;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.usercenter.bean.TabBean;
import com.velvonex.usercenter.ui.BaseWebView;
import com.velvonex.usercenter.ui.CheckableRelativeLayout;
import com.velvonex.usercenter.util.AndroidBug5497Workaround;

import java.util.ArrayList;
import java.util.List;

public class UserCenterDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Set by getInstance(Activity) and cleared by release; getInstance() returns whatever was last
     * stored here.
     */
    public static UserCenterDialog sInstance;
    private UserCenterReceiver userCenterReceiver;
    /**
     * Stays 0 when targetTab is null or matches no tab; it also restores the check mark after a
     * share click when no row was checked before.
     */
    private int targetTabPosition = 0;
    private View transparentView;// 透明部分，徐亚关闭
    private List<TabBean> tabList;
    private UnionUserInfo userInfo;
    private Activity mActivity;
    private ListView leftBarLv;
    private UserCenterAdapter userCenterAdapter;
    private BaseWebView webView;
    private ViewPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    /**
     * The last non-share row that was checked, so that it can be checked again after the share tab
     * is clicked.
     */
    private CheckableRelativeLayout preCheckBox;

    private UserCenterDialog(Activity context) {
        super(context, R.style.Dialog_Fullscreen);
        mActivity = context;
    }

    /**
     * Each call builds a new dialog and overwrites sInstance without dismissing the one it held.
     */
    public static UserCenterDialog getInstance(Activity context) {
        sInstance = new UserCenterDialog(context);
        return sInstance;
    }

    public static UserCenterDialog getInstance() {
        return sInstance;
    }

    /**
     * Clears the static reference only if one is held, dismissing first when the dialog is
     * showing.
     */
    public void release() {
        if (sInstance != null) {
            if (isShowing()) {
                dismiss();
            }
            sInstance = null;
        }
    }

    /**
     * Writes the current app id and channel from SdkInfo into the stored user info on every call,
     * so init must already have set userInfo.
     */
    public UnionUserInfo getUserInfo() {
        userInfo.setUnion_app_id(SdkInfo.getInstance().getAppId());
        userInfo.setUnion_channel(SdkInfo.getInstance().getUnionChannel());
        return userInfo;
    }

    public void init(UnionUserInfo userInfo, List<TabBean> tabList, String targetTab) {
        this.userInfo = userInfo;
        this.tabList = tabList;
        LogUtil.d("userInfo = " + userInfo);
        LogUtil.d("tabList = " + tabList);
        LogUtil.d("targetTab = " + targetTab);
        if (targetTab != null) {
            for (int i = 0; i < tabList.size(); i++) {
                // Uses contains, so the first tab whose image name includes targetTab wins; with
                // names [a_home, b_gift] and targetTab "gift", the position becomes 1.
                if (tabList.get(i).getImage_name().contains(targetTab)) {
                    targetTabPosition = i;
                    break;
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        View view = inflater.inflate(R.layout.dialog_usercenter, null);
        setContentView(view);
        userCenterAdapter = new UserCenterAdapter();
        viewPagerAdapter = new ViewPagerAdapter();
        transparentView = view.findViewById(R.id.dalan_uc_transparent);
        leftBarLv = view.findViewById(R.id.dalan_uc_lv_left_bar);
        viewPager = view.findViewById(R.id.dalan_viewpager);
        leftBarLv.setAdapter(userCenterAdapter);
        leftBarLv.setOnItemClickListener(this);
        LogUtil.d("targetTabPosition = " + targetTabPosition);
        // Marks the starting row before any click happens.
        leftBarLv.setItemChecked(targetTabPosition, true);
        initListener();
        // Registered here on every init and unregistered in onStop.
        registerReceiver();
        // Must run before the pager adapter is set, because the adapter's count is the size of
        // mViews, which initView fills.
        initView();
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps up to seven pages on each side of the current one attached, so their web views are
        // not destroyed when tabs switch.
        viewPager.setOffscreenPageLimit(7);
        setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
        AndroidBug5497Workaround.assistActivity(mActivity);
        //window配置
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Anchors the dialog window at the top-left corner.
        dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
        setCanceledOnTouchOutside(true);
        WindowManager wm = mActivity.getWindowManager();
        wm.getDefaultDisplay();
        dialogWindow.setAttributes(lp);
    }

    /**
     * Holds the page inflated last by initView.
     */
    View view;

    private void initView() {
        for (int i = 0; i < tabList.size(); i++) {
            // Each tab gets its own page, and its web view receives the no-network image, the
            // reload button and the user info before its URL loads.
            view = mActivity.getLayoutInflater().inflate(R.layout.dalan_uc_viewpager_webview, null);
            BaseWebView webView = view.findViewById(R.id.dalan_uc_wb);
            ImageView noNetIv = view.findViewById(R.id.dalan_uc_iv_no_net);
            Button reloadBtn = view.findViewById(R.id.dalan_uc_btn_reload);
            webView.setImageView(noNetIv);
            webView.setReloadBtn(reloadBtn);
            webView.setUserInfo(userInfo);
            webView.loadUrl(tabList.get(i).getUrl());
            LogUtil.e("union 加载地址 = " + tabList.get(i).getUrl());
            // The index in mViews matches the index in tabList, which onItemClick and
            // ViewPagerAdapter rely on.
            mViews.add(view);
        }
    }

    /**
     * 初始化监听器
     * 所有的监听器都放这里，便于管理
     */
    protected void initListener() {
        leftBarLv.setOnItemClickListener(this);
        transparentView.setOnClickListener(this);
    }

    /**
     * 注册红点消失的广播接收者
     * 用于一段时间后主动获取最新的服务器数据
     */
    private void registerReceiver() {
       // resetLoop 改变 loop 值，30秒 获取数据
        UnionSDK.getInstance().resetLoop(30 * 1000);
        userCenterReceiver = new UserCenterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action, built from the activity, reach the receiver.
        intentFilter.addAction(UnionCode.IntentParam.getUserCenterUpdate(mActivity));
        // From API 33 (TIRAMISU) on, the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts
        // from this app; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(userCenterReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(userCenterReceiver, intentFilter);
        }
        LogUtil.d("registerReceiver ACITON_USER_CENTER_UPDATE");
    }

    private void unRegisterReceiver() {
        // Sets polling to 180000 ms, versus 30000 ms while the dialog is open; the null check
        // keeps a second call from unregistering twice, which Android rejects with an exception.
        UnionSDK.getInstance().resetLoop(3 * 60 * 1000);
        if (userCenterReceiver != null) {
            mActivity.unregisterReceiver(userCenterReceiver);
            userCenterReceiver = null;
        }
    }

    public class UserCenterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            LogUtil.d("UserCenterReceiver onReceive");
            // Expects a serialized list under "tab_list"; when the extra is absent, the old list
            // is kept.
            List<TabBean> tabs = (List<TabBean>) intent.getSerializableExtra("tab_list");
            if (tabs == null) {
                return;
            }
            // Only the left list is refreshed; the pages in mViews stay as initView built them.
            tabList = tabs;
            LogUtil.e(tabList.toString());
            userCenterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stored under the R.id.view_holder key because getView uses the plain tag for the tab's event
     * string.
     */
    private static class ViewHolder {
        CheckedTextView textView;
    }

    private List<View> mViews = new ArrayList<>();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        LogUtil.d("usercenter -  onitemclick");
        TabBean tabBean = tabList.get(position);
        // The else branch runs for the share tab and also for any position that has no page in
        // mViews.
        if (!tabBean.getText().equals("分享") && mViews.size() > position) {
            // 普通的Tab栏,分享不予处理，因为不存在viewPager，只需要处理点击效果就好，显示和隐藏
            webView = mViews.get(position).findViewById(R.id.dalan_uc_wb);
            // Passing false switches pages without the smooth-scroll animation.
            viewPager.setCurrentItem(position, false);
            ((CheckableRelativeLayout) view).setChecked(true);
            preCheckBox = (CheckableRelativeLayout) view;
        } else {
            // 当分享被点击时 弹出分享界面
            shareGame();
            // 恢复上一次点击效果
            ((CheckableRelativeLayout) view).setChecked(false);
            // If no row was clicked before, the starting tab is checked again instead.
            if (preCheckBox != null)
                preCheckBox.setChecked(true);
            else
                leftBarLv.setItemChecked(targetTabPosition, true);
        }
        UiUtil.onClick(mActivity, view);
    }

    /**
     * 分享游戏信息
     */
    private void shareGame() {
        // Reads the share text from the "shareInfo" preference; when it is empty or missing, no
        // chooser opens, but the check state is still restored.
        String shareInfo = PreferenceUtil.getString(mActivity, "shareInfo");
        if (!TextUtils.isEmpty(shareInfo)) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // 设置分享文本内容
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
            // 调起系统界面
            mActivity.startActivity(Intent.createChooser(shareIntent, "游戏分享"));
        }
    }

    @Override
    public void onClick(View v) {
        // Only a tap on the transparent area dismisses the dialog.
        if (v == transparentView) {
            dismiss();
        }
    }

    /**
     * 取消红点
     */
    public void hideTabPoint(String event) {
        // Storing tab_point under the event key makes getView's comparison hide the point; for
        // example, with tab_point 5 and stored 3 the point shows, and after this call stores 5 it
        // hides. A value of -1 is never stored, and getView shows the point for -1 regardless.
        for (int i = 0; i < tabList.size(); i++) {
            // 首先找到event所在的Tab位置
            if (tabList.get(i).getEvent().equals(event)) {
                // 版本号不为-1时，先记录为新的版本号，然后刷新
                if (tabList.get(i).getTab_point() != -1) {
                    PreferenceUtil.putInt(mActivity, event, tabList.get(i).getTab_point());
                }
                final int finalI = i;
                // The row views are changed on the UI thread, since the caller's thread is not
                // known.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("finalI =" + finalI);
                        LogUtil.e("getChildAt =" + leftBarLv.getChildAt(finalI - leftBarLv.getFirstVisiblePosition()));
                        LogUtil.e("getChildAt =" + tabList.size());
                        // The child index is relative to the first visible row: position 4 with
                        // first visible 2 gives child 2; a row that is off screen gives null and
                        // nothing changes.
                        View firstVisibleView = leftBarLv.getChildAt(finalI - leftBarLv.getFirstVisiblePosition());
                        if (firstVisibleView != null) {
                            ImageView redPointIv = firstVisibleView.findViewById(R.id.dalan_uc_item_iv_ren_point);
                            redPointIv.setVisibility(View.GONE);
                            userCenterAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // Only the first tab with a matching event is handled.
                break;
            }
        }
    }

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Clears the child at the same index, detaches the page from any previous pager and
         * inserts it at index 0, returning the page itself as the key that isViewFromObject
         * compares.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (container.getChildAt(position) != null) {
                container.removeViewAt(position);
            }
            container.addView(view);
            View view = mViews.get(position);
            if (view.getParent() != null) {
                ((ViewPager) view.getParent()).removeView(view);
            }
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page by its list position, matching how instantiateItem found it.
            container.removeView(mViews.get(position));
        }
    }


    @Override
    protected void onStop() {
        LogUtil.e("停止");
        super.onStop();
        unRegisterReceiver();
    }

    private class UserCenterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Follows tabList, which the receiver may replace.
            return tabList.size();
        }

        @Override
        public Object getItem(int position) {
            return tabList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = new CheckableRelativeLayout(mActivity);
                viewHolder = new ViewHolder();
                viewHolder.textView = ((CheckableRelativeLayout) convertView).getTextView();
                convertView.setTag(R.id.view_holder, viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.id.view_holder);
            }

            viewHolder.textView.setText(tabList.get(position).getText());
            // Builds the drawable name by replacing "usercenter_button" in the image name;
            // "usercenter_button_gift" becomes "dalan_uc_selector_img_gift", which must exist as a
            // drawable in the app package.
            int resId = mActivity.getResources().getIdentifier(tabList.get(position).getImage_name().replace("usercenter_button", "dalan_uc_selector_img"), "drawable", mActivity.getPackageName());
            Drawable drawable = mActivity.getResources().getDrawable(resId);
            // Bounds are required because setCompoundDrawables draws the drawable at the bounds it
            // already has.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.textView.setCompoundDrawables(null, drawable, null, null);
            LogUtil.d("position = " + position);
            // 获取存储的平台推送的内容里面的版本号
            int eventVersion = PreferenceUtil.getInt(mActivity.getApplicationContext(), tabList.get(position).getEvent());
            ImageView redPointIv = convertView.findViewById(R.id.dalan_uc_item_iv_ren_point);
            // 当前Tab的版本比存储的大或为-1时显示红点
            if (tabList.get(position).getTab_point() > eventVersion || tabList.get(position).getTab_point() == -1) {
                redPointIv.setVisibility(View.VISIBLE);
            } else {
                redPointIv.setVisibility(View.GONE);
            }
            // Both the hide and show cases are set because recycled rows keep the divider state
            // from their previous position.
            if (position == (tabList.size() - 1)) {
                convertView.findViewById(R.id.dalan_uc_item_tv_driver).setVisibility(View.GONE);
            }
            if (position != (tabList.size() - 1)) {
                convertView.findViewById(R.id.dalan_uc_item_tv_driver).setVisibility(View.VISIBLE);
            }
            // setTag标签内为event字段
            convertView.setTag(tabList.get(position).getEvent());
            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.e("返回");
        // Goes back inside the web view of the last clicked tab; before any tab click webView is
        // null, so back sets RESULT_OK on the activity and dismisses.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            mActivity.setResult(Activity.RESULT_OK);
            dismiss();
        }
    }
}
