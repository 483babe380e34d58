/*
 * Runs a user-center screen: a left-hand list of tabs, built from the serialized tab list passed
 * in the launching Intent, where each tab row is backed by a WebViewFragment shown in the content
 * frame. The adapter creates those fragments lazily as rows are bound, and row clicks switch the
 * visible fragment, except the last row, which fetches share settings and opens the system share
 * chooser. A broadcast receiver is registered in onCreate and removed in onDestroy; it replaces
 * the tab list and redraws the rows. Red dots compare each tab's tab_point with a version saved in
 * preferences under the tab's event key, and hideTabPoint saves that version. onCreate must set
 * the layout before initVariable and initListener look up views.
 */
package com.velvonex.usercenter.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.common.constants.UnionCode;
import com.velvonex.core.httpServer.AccountHttpHelper;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.share.ShareBean;
import com.velvonex.core.utils.LogUtil;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.core.utils.UiUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.usercenter.bean.TabBean;
import com.velvonex.usercenter.util.AndroidBug5497Workaround;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCenterActivity extends FragmentActivity implements View.OnClickListener
        , AdapterView.OnItemClickListener {

    /**
     * Replaced wholesale by the Intent extra in initVariable and by the receiver; the adapter
     * reads it on every bind, so a new list shows after notifyDataSetChanged.
     */
    private List<TabBean> tabList = new ArrayList<>();
    private UnionUserInfo userInfo;
    private ListView leftBarLv;
    /**
     * Indexed by tab position and filled by getView only as rows are first bound, so a position
     * has no fragment until its row has been drawn once.
     */
    private List<WebViewFragment> fragmentList = new ArrayList<>();
    private UserCenterAdapter userCenterAdapter;
    private UserCenterReceiver userCenterReceiver;
    private FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * The fragment currently shown; switchFragment compares against it to skip repeat
     * transactions, and onActivityResult forwards results to it.
     */
    private Fragment curFragment;
    private ShareBean shareConfig;
    /**
     * Stays 0, the first tab, when no target_tab extra is given or no tab name matches it.
     */
    private int targetTabPosition = 0;
    private View transparentView;

    /**
     * Set from outside this class; onBackPressed uses it to step back through web history before
     * closing.
     */
    private BaseWebView webView;

    /**
     * Stamps the current SDK app id and channel onto the userInfo object read from the Intent each
     * time, so callers always get up-to-date values on that same object.
     */
    public UnionUserInfo getUserInfo() {
        userInfo.setUnion_app_id(SdkInfo.getInstance().getAppId());
        userInfo.setUnion_channel(SdkInfo.getInstance().getUnionChannel());
        return userInfo;
    }

    public void setWebView(BaseWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the layout must exist before initVariable's findViewById calls, and
        // initListener uses views that initVariable looks up.
        initView();
        initVariable();
        initListener();
        registerReceiver();
        AndroidBug5497Workaround.assistActivity(this);
    }

    protected void initVariable() {
        userInfo = (UnionUserInfo) getIntent().getSerializableExtra("token");
        tabList = (List<TabBean>) getIntent().getSerializableExtra("tab_list");
        String targetTab = getIntent().getStringExtra("target_tab");
        LogUtil.d("userInfo = " + userInfo);
        LogUtil.d("tabList = " + tabList);
        LogUtil.d("targetTab = " + targetTab);
        // The first tab whose image name contains the target text wins. For example, target "abc"
        // selects a tab named "usercenter_button_abc". This loop needs tab_list whenever
        // target_tab is present.
        if (targetTab != null) {
            for (int i = 0; i < tabList.size(); i++) {
                if (tabList.get(i).getImage_name().contains(targetTab)) {
                    targetTabPosition = i;
                    break;
                }
            }
        }
        transparentView = findViewById(R.id.dalan_uc_transparent);
        leftBarLv = findViewById(R.id.dalan_uc_lv_left_bar);
        userCenterAdapter = new UserCenterAdapter();
        leftBarLv.setAdapter(userCenterAdapter);
        leftBarLv.setOnItemClickListener(this);
        LogUtil.d("targetTabPosition = " + targetTabPosition);
        // Only marks the row as checked; the matching fragment is shown later, when getView first
        // creates it.
        leftBarLv.setItemChecked(targetTabPosition, true);
    }

    protected void initView() {
        setContentView(R.layout.dalan_uc_activity_user_center);
    }

    protected void initListener() {
        leftBarLv.setOnItemClickListener(this);
        transparentView.setOnClickListener(this);
    }

    /**
     * Cached under the R.id.view_holder key, because the plain tag is overwritten with the tab's
     * event at the end of getView.
     */
    private static class ViewHolder {
        CheckedTextView textView;
    }

    private class UserCenterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = new CheckableRelativeLayout(UserCenterActivity.this);
                viewHolder = new ViewHolder();
                viewHolder.textView = ((CheckableRelativeLayout) convertView).getTextView();
                convertView.setTag(R.id.view_holder, viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.id.view_holder);
            }
            // 1.设置文字
            viewHolder.textView.setText(tabList.get(position).getText());
            // Derives the icon by renaming the image: "usercenter_button_x" becomes
            // "dalan_uc_selector_img_x", which is then looked up by name among this package's
            // drawables.
            int drawableId = getResources().getIdentifier(tabList.get(position).getImage_name().replace("usercenter_button", "dalan_uc_selector_img"), "drawable", getPackageName());
            Drawable drawable = getResources().getDrawable(drawableId);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.textView.setCompoundDrawables(null, drawable, null, null);
            // 2.加载fragment
            LogUtil.d("position = " + position);
            // New fragments are appended, so one lands at index position only when positions 0 to
            // position-1 were bound first, as happens when the list lays out from the top.
            if (fragmentList.size() <= position) {
                WebViewFragment webViewFragment = new WebViewFragment();
                fragmentList.add(webViewFragment);
                webViewFragment.setUrl(tabList.get(position).getUrl());
                // Shows the target tab as soon as its fragment exists.
                if (position == targetTabPosition) {
                    switchFragment(webViewFragment);
                }
            } else {
                WebViewFragment webViewFragment = fragmentList.get(position);
                // Rebinding refreshes the URL, so a tab list replaced by the receiver reaches
                // existing fragments.
                webViewFragment.setUrl(tabList.get(position).getUrl());
            }
            // 3.检查红点
            int eventVersion = PreferenceUtil.getInt(getApplicationContext(), tabList.get(position).getEvent());
            ImageView redPointIv = convertView.findViewById(R.id.dalan_uc_item_iv_ren_point);
            // The dot is hidden when tab_point is no greater than the saved version and is not -1.
            // For example, tab_point 3 with saved 3 is hidden, with saved 2 it is shown, and -1 is
            // always shown.
            if (tabList.get(position).getTab_point() <= eventVersion && tabList.get(position).getTab_point() != -1) {
                redPointIv.setVisibility(View.GONE);
            } else {
                redPointIv.setVisibility(View.VISIBLE);
            }
            //4.最后一个不能有分割线，否则看起来有一条多余的线
            if (position == tabList.size() - 1) {
                convertView.findViewById(R.id.dalan_uc_item_tv_driver).setVisibility(View.GONE);
            }
            if (position != tabList.size() - 1) {
                convertView.findViewById(R.id.dalan_uc_item_tv_driver).setVisibility(View.VISIBLE);
            }
            // The plain tag carries the tab's event string, kept apart from the view-holder key.
            convertView.setTag(tabList.get(position).getEvent());
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((CheckableRelativeLayout) view).setChecked(true);
        // Every row except the last switches to that position's fragment, which must already have
        // been created by getView. The last row starts sharing instead.
        if (position < tabList.size() - 1) {
            switchFragment(fragmentList.get(position));
        } else {
            shareGame();
        }
        UiUtil.onClick(this, view);
    }

    @Override
    public void onClick(View v) {
        if (v == transparentView) {
            finish();
        }
    }

    public void shareGame() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("share_user_id", userInfo.getUnion_user_id());
        // Sent in whole seconds.
        params.put("share_time", System.currentTimeMillis() / 1000);

        AccountHttpHelper.getInstance().getShareInfo(params, new UnionCallBack() {
            @Override
            public void onSuccess(final Object object) {
                // The answer comes on an OkHttp thread; the toast and the chooser need the UI thread.
                runOnUiThread(() -> share(object));
            }

            private void share(Object object) {
                final ShareBean shareBean = (ShareBean) object;
                //1.提示信息
                Toast.makeText(UserCenterActivity.this, shareBean.getContent(), Toast.LENGTH_LONG).show();

                //2.显示系统分享窗口
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The shared text is game name, content and share URL, with query parameters for
                // the user id, the share config id and the app id.
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBean.getGame_name() + "," + shareBean.getContent() + "点击：" + shareBean.getShare_url()
                        + "?uid=" + userInfo.getUnion_user_id() + "&cid=" + shareBean.getId() + "&gid=" + SdkInfo.getInstance().getAppId());

                // 设置弹出框标题
                startActivity(Intent.createChooser(shareIntent, shareBean.getGame_name()));
            }

            @Override
            public void onFailure(String msg) {
                // A failure is only logged; the user sees nothing.
                LogUtil.d("获取分享配置失败 msg = " + msg);
            }
        });
    }

    private void switchFragment(Fragment fragment) {
        // Clicking the tab already shown does nothing.
        if (curFragment != fragment) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (curFragment != null) {
                fragmentTransaction.hide(curFragment);
            }
            if (!fragment.isAdded()) {
                // A first-time add commits allowing state loss, while showing an already added
                // fragment uses a normal commit.
                fragmentTransaction.add(R.id.dalan_uc_flyt, fragment).commitAllowingStateLoss();
            } else {
                fragmentTransaction.show(fragment).commit();
            }
            curFragment = fragment;
        }
    }

    private void registerReceiver() {
        // Set to 30000 while this screen is open; unRegisterReceiver sets it back to 180000.
        UnionSDK.getInstance().resetLoop(30000);
        userCenterReceiver = new UserCenterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The action name is built from this context, so only matching user-center update
        // broadcasts arrive.
        intentFilter.addAction(UnionCode.IntentParam.getUserCenterUpdate(this));
        // From Android 13, NOT_EXPORTED accepts broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(userCenterReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(userCenterReceiver, intentFilter);
        }
        LogUtil.d("registerReceiver ACITON_USER_CENTER_UPDATE");
    }

    private void unRegisterReceiver() {
        UnionSDK.getInstance().resetLoop(180000);
        // The null check and the reset below keep a second call from unregistering twice.
        if (userCenterReceiver != null) {
            unregisterReceiver(userCenterReceiver);
            userCenterReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history of the registered view, and only closes the screen with
        // RESULT_OK when there is nothing left to go back to.
        if (webView!=null&&webView.canGoBack()){
            webView.goBack();
        }else{
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterReceiver();
    }

    public class UserCenterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("UserCenterReceiver onReceive");
            // Broadcasts without a tab list are ignored. A new list rebinds all rows, which also
            // updates fragment URLs through getView.
            List<TabBean> tabs = (List<TabBean>) intent.getSerializableExtra("tab_list");
            if (tabs == null) {
                return;
            }
            tabList = tabs;
            LogUtil.e(tabList.toString());
            userCenterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the first matching tab's tab_point as the seen version, unless it is -1, so the check
     * in getView hides the dot from then on. The view change is posted with runOnUiThread, so
     * callers may be on another thread.
     */
    public void hideTabPoint(final String event) {
        for (int i = 0; i < tabList.size(); i++) {
            if (tabList.get(i).getEvent().equals(event)) {
                if (tabList.get(i).getTab_point() != -1) {
                    PreferenceUtil.putInt(UserCenterActivity.this, event, tabList.get(i).getTab_point());
                }
                final int finalI = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("finalI =" + finalI);
                        LogUtil.e("getChildAt =" + leftBarLv.getChildAt(finalI - leftBarLv.getFirstVisiblePosition()));
                        LogUtil.e("getChildAt =" + tabList.size());
                        // The child index is the position minus the first visible row. It is null
                        // when the row is off screen; the saved preference then hides the dot at
                        // the next bind.
                        View firstVisibleView = leftBarLv.getChildAt(finalI - leftBarLv.getFirstVisiblePosition());
                        if (firstVisibleView != null) {
                            firstVisibleView.findViewById(R.id.dalan_uc_item_iv_ren_point).setVisibility(View.GONE);
                            userCenterAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (curFragment != null) {
            curFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
