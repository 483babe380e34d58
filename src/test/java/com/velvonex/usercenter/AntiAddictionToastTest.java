/*
 * Tests the anti-addiction screens and toasts on top of the game that UcTestBase signs in.
 * PreventActivity and AddicationActivity are built from intents with Robolectric, and their
 * buttons, back press and results are driven by hand. The play-time toast is found among the
 * window manager's views. The account toasts are read through ShadowToast. Logouts are counted
 * with the base class's logouts field, so each test expects it to start at 0.
 */
package com.velvonex.usercenter;

import static com.velvonex.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonex.core.react.view.AddictionToastView;
import com.velvonex.core.react.view.ClickToast;
import com.velvonex.core.react.view.CustomToast;
import com.velvonex.core.utils.TimeUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.usercenter.ui.AddicationActivity;
import com.velvonex.usercenter.ui.PreventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionToastTest extends UcTestBase {

    /**
     * Builds and starts a PreventActivity whose extras are fixed except userType. The test shows
     * that userType 0 keeps the confirm button visible and userType 1 hides it.
     */
    private PreventActivity prevent(int userType) {
        Intent intent = new Intent(activity, PreventActivity.class).putExtra("loginTime", 1700000000)
                .putExtra("preventContent", "未成年人今日游戏时间已用完").putExtra("userType", userType).putExtra("authType", 2);
        return Robolectric.buildActivity(PreventActivity.class, intent).setup().get();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void preventShowsTimeAndVerifiesOrLogsOut() {
        PreventActivity page = prevent(0);
        assertEquals("未成年人今日游戏时间已用完", text(page, R.id.darkhorse_tv_prevent_content));
        // The same loginTime extra goes through TimeUtil.dateChange, so this checks the formatting
        // path, not a literal date.
        assertEquals("最后登录时间：" + TimeUtil.dateChange(1700000000), text(page, R.id.darkhorse_tv_prevent_time));
        page.findViewById(R.id.darkhorse_tv_prevent_sure).performClick();
        // The confirm button is expected to start AddicationActivity for a result and to pass on
        // the same authType, 2.
        Intent verify = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(AddicationActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(2, verify.getIntExtra("authType", 0));
        // Feeding RESULT_OK back is what finishes the page. Verifying, unlike closing, must not
        // log out, so logouts stays 0.
        shadowOf(page).receiveResult(verify, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
        assertEquals(0, logouts);

        PreventActivity adult = prevent(1);
        assertEquals(View.GONE, adult.findViewById(R.id.darkhorse_tv_prevent_sure).getVisibility());
        // For userType 1 the only way out is the close icon, which logs out once and finishes the
        // page.
        adult.findViewById(R.id.darkhorse_img_close).performClick();
        assertEquals(1, logouts);
        assertTrue(adult.isFinishing());
    }

    @Test
    public void strongRealNameClosesOnlyOnBroadcast() {
        Intent intent = new Intent(activity, AddicationActivity.class).putExtra("authType", 2);
        AddicationActivity page = Robolectric.buildActivity(AddicationActivity.class, intent).setup().get();
        assertEquals(View.GONE, page.findViewById(R.id.darkhorse_img_close).getVisibility());
        page.onBackPressed();
        assertFalse(page.isFinishing());
        page.sendBroadcast(new Intent("com_rn_real_name_action"));
        await(page::isFinishing);
    }

    @Test
    public void addictionToastShowsPlayTimeThenGoes() {
        // This toast is not a Toast: it is added straight to the window manager. So its views are
        // found by scanning ShadowWindowManagerImpl's views for the one holding darkhorse_tv_time.
        // If none matches, time stays null and the assertion below throws.
        AddictionToastView toast = new AddictionToastView(activity, AddictionToastView.SHOW_ADDICTION);
        final int[] clicks = {0};
        toast.setAddicationClick(() -> clicks[0]++);
        toast.setToastTime("1小时");
        toast.show();
        View button = null;
        TextView time = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (v.findViewById(R.id.darkhorse_tv_time) != null) {
                time = (TextView) v.findViewById(R.id.darkhorse_tv_time);
                button = v.findViewById(R.id.darkhorse_bt_to_addiction);
            }
        }
        assertEquals("当前已游戏：1小时", time.getText().toString());
        button.performClick();
        assertEquals(1, clicks[0]);
        // time is reassigned in the loop, so it is not effectively final. It is copied into a
        // final variable for the lambda.
        final View shown = time;
        // The toast is expected to detach itself later without any call. await polls until it is
        // gone.
        await(() -> !shown.isAttachedToWindow());
    }

    /**
     * Both helpers read the custom view of the newest Toast, so each must be called after the
     * toast it checks.
     */
    private String toastAccount() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_auth_account)).getText().toString();
    }

    private int toastSwitch() {
        return ShadowToast.getLatestToast().getView().findViewById(R.id.darkhorse_tv_change_account).getVisibility();
    }

    @Test
    public void toastsShowTheAccount() {
        CustomToast.getInstance().showToast(activity, account, true, Toast.LENGTH_SHORT);
        assertEquals(account + " ，欢迎进入游戏", toastAccount());
        assertEquals(View.GONE, toastSwitch());
        new ClickToast().showToast(activity, account, false, Toast.LENGTH_SHORT);
        assertEquals(account, toastAccount());
        assertEquals(View.VISIBLE, toastSwitch());
        com.velvonex.darkhorse_ui.view.ClickToast.showToast(activity, "player2", true, Toast.LENGTH_SHORT);
        assertEquals("player2", toastAccount());
        com.velvonex.darkhorse_ui.view.ClickToast.showToast(activity, "player3", false, Toast.LENGTH_SHORT);
        assertEquals("player3", toastAccount());
        assertEquals(View.VISIBLE, toastSwitch());
    }
}
