/*
 * Tests what follows a login response: the float button on the game's window, the uploads seen by
 * the server, the stored share text and the user-center dialog's tab bar with red points. It also
 * tests UserCenterActivity opened with its own tab list. Uploads and fetches finish off the test
 * thread, so results are polled with await. Main-looper time is advanced with idle or idleFor to
 * run posted and delayed work.
 */
package com.velvonex.usercenter;

import static com.velvonex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.velvonex.core.common.bean.SdkInfo;
import com.velvonex.core.common.constants.UnionCode;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.usercenter.bean.TabBean;
import com.velvonex.usercenter.ui.BaseWebView;
import com.velvonex.usercenter.ui.UserCenterActivity;
import com.velvonex.usercenter.ui.UserCenterJsInterface;
import com.velvonex.usercenter.widget.UserCenterDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest extends UcTestBase {

    private View floatBtn() {
        // The float button is looked up in the activity's decor view, so isShown reflects whether
        // it is attached and visible on the game's window.
        return activity.getWindow().getDecorView().findViewById(R.id.dalan_uc_float_btn);
    }

    private boolean shareStored() {
        // True once the stored share text carries this user's id as a uid query parameter.
        return PreferenceUtil.getString(activity, "shareInfo").contains("?uid=" + user.getUnion_user_id());
    }

    @Test
    public void loginRspUploadsDeviceShowsFloatAndStoresShare() {
        // onLoginRsp is expected to fill in the account name on the same user object.
        sdk.onLoginRsp(activity, user);
        assertEquals(account, user.getUnion_user_account());
        assertTrue(floatBtn().isShown());
        String token = user.getAccess_token();
        // The device-info upload, the login event and the share text arrive asynchronously, so all
        // three are awaited together before any is inspected.
        await(() -> event("deviceAppInfo", "access_token", token) != null && event("event", "access_token", token) != null
                && shareStored());
        assertEquals("10001", event("deviceAppInfo", "access_token", token).get("app_id"));
        assertEquals("heima", event("event", "access_token", token).get("login_type"));
    }

    @Test
    public void uploadUserDataReportsRoleButNotPurchases() throws Exception {
        sdk.onLoginRsp(activity, user);
        // Action 4 is expected to leave no role info. Action 2 is expected to upload a roleInfo
        // event of type create_role with the given role name.
        sdk.uploadUserData(activity, new JSONObject().put("action", 4).put("roleName", "Buyer"));
        assertNull(SdkInfo.getInstance().getRoleInfo());
        sdk.uploadUserData(activity, new JSONObject().put("action", 2).put("roleName", "Knight").put("serverID", "s1"));
        String uid = user.getUnion_user_id();
        await(() -> event("roleInfo", "union_user_id", uid) != null);
        assertEquals("create_role", event("roleInfo", "union_user_id", uid).get("type"));
        assertEquals("Knight", event("roleInfo", "union_user_id", uid).get("role_name"));
    }

    @Test
    public void pauseHidesFloatAndReportsPlayTime() {
        sdk.onLoginRsp(activity, user);
        sdk.onResume(activity);
        // Moves main-looper time on by 42 seconds between resume and pause. The play-time event is
        // expected to carry exactly "42".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
        sdk.onPause(activity);
        assertFalse(floatBtn().isShown());
        await(() -> event("event", "play_time", "42") != null);
        assertEquals(user.getUnion_user_id(), event("event", "play_time", "42").get("union_user_id"));
    }

    private ListView openUserCenter() {
        sdk.onLoginRsp(activity, user);
        // Clicking before the share text is stored would open the dialog before login work is
        // done, so the helper waits for it first.
        await(this::shareStored);
        floatBtn().performClick();
        await(() -> UserCenterDialog.getInstance() != null && UserCenterDialog.getInstance().isShowing());
        return (ListView) UserCenterDialog.getInstance().findViewById(R.id.dalan_uc_lv_left_bar);
    }

    private int redPoint(ListView bar, int row) {
        // getChildAt counts only rows laid out on screen, so the row index works only while the
        // whole bar is visible.
        return bar.getChildAt(row).findViewById(R.id.dalan_uc_item_iv_ren_point).getVisibility();
    }

    @Test
    public void floatClickOpensTabsWithRedPointsAndShare() {
        PreferenceUtil.putInt(activity, "sdk_user_gift", 1);
        ListView bar = openUserCenter();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, bar.getCount());
        assertEquals("分享", ((TabBean) bar.getItemAtPosition(3)).getText());
        // account -1: always; gift 1 seen; service 1 above the stored 0
        assertEquals(View.VISIBLE, redPoint(bar, 0));
        assertEquals(View.GONE, redPoint(bar, 1));
        assertEquals(View.VISIBLE, redPoint(bar, 2));

        BaseWebView page = (BaseWebView) UserCenterDialog.getInstance().findViewById(R.id.dalan_uc_wb);
        ((UserCenterJsInterface) shadowOf(page).getJavascriptInterface("UnionSDK")).hideTabPoint("sdk_user_service");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PreferenceUtil.getInt(activity, "sdk_user_service"));
        assertEquals(View.GONE, redPoint(bar, 2));

        ViewPager pager = UserCenterDialog.getInstance().findViewById(R.id.dalan_viewpager);
        // Clicking a content row switches the pager to the same index. The pager holds all 4 pages
        // as children.
        bar.performItemClick(bar.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(4, pager.getChildCount());
        // The last row, the share tab, does not switch pages. It starts a chooser whose inner
        // intent carries the stored share text.
        bar.performItemClick(bar.getChildAt(3), 3, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PreferenceUtil.getString(activity, "shareInfo"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loopBroadcastsFetchedTabsToOpenUserCenter() {
        ListView bar = openUserCenter();
        assertEquals(4, bar.getCount());
        // With the share text emptied, the refetch expected after 30 seconds of main-looper time
        // rebuilds the open dialog's bar with 3 rows instead of 4.
        PreferenceUtil.putString(activity, "shareInfo", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await(() -> bar.getAdapter().getCount() == 3);
    }

    private TabBean tab(String name) {
        // Builds a tab from one name. For example, "gift" gets url <server>/page/gift, image
        // usercenter_button_gift and event sdk_user_gift, the same key set at the start of the
        // red-point test.
        TabBean tab = new TabBean();
        tab.setText(name);
        tab.setUrl(server.baseUrl() + "/page/" + name);
        tab.setImage_name("usercenter_button_" + name);
        tab.setEvent("sdk_user_" + name);
        return tab;
    }

    @Test
    public void activityOpensTargetTabAndSharesOnLastRow() {
        ArrayList<TabBean> tabs = new ArrayList<>();
        tabs.add(tab("account"));
        tabs.add(tab("gift"));
        tabs.add(tab("share"));
        Intent intent = new Intent(activity, UserCenterActivity.class).putExtra("token", user)
                .putExtra("tab_list", tabs).putExtra("target_tab", "gift");
        UserCenterActivity uca = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView bar = (ListView) uca.findViewById(R.id.dalan_uc_lv_left_bar);
        // target_tab "gift" must select row 1 and load that tab's url into the web view.
        assertEquals(1, bar.getCheckedItemPosition());
        BaseWebView page = (BaseWebView) uca.findViewById(R.id.dalan_uc_wb);
        assertEquals(server.baseUrl() + "/page/gift", shadowOf(page).getLastLoadedUrl());
        // Restricting the update broadcast to this package delivers it only to this app. After it
        // the bar is expected to hold 3 rows.
        uca.sendBroadcast(new Intent(UnionCode.IntentParam.getUserCenterUpdate(uca)).setPackage(uca.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, bar.getCount());

        bar.performItemClick(bar.getChildAt(2), 2, 2);
        // The share intent is started asynchronously here, so the test waits until one is queued
        // before taking it.
        await(() -> shadowOf(uca).peekNextStartedActivity() != null);
        Intent share = shadowOf(uca).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("?uid=" + user.getUnion_user_id()));
    }
}
