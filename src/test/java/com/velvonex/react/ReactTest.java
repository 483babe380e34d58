/*
 * Tests DhReactActivity, the React host, with the static DeviceEventManagerModule.LISTENERS
 * recording each event sent to JS as "name=data". setUp resets the SDK, clears
 * NativeLogic.sCanGoback and adds the listener; tearDown removes it. page reads the text of the
 * content view's first child, which holds the name of the page the host chose. Tests cover the
 * page choice from static flags and stored preferences, keyboard hiding, back guarding, native
 * events reaching JS, the RNBackgroundTimer schedule, and when RnSocketService starts its headless
 * task.
 */
package com.velvonex.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velvonex.TestSupport;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.react.NativeLogic;
import com.velvonex.core.react.module.BackGroundTimerModule;
import com.velvonex.core.react.service.RnSocketService;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.activity.VerifyCodeActivity;
import com.velvonex.darkhorse_ui.react.DhReactActivity;
import com.velvonex.stub.server.SdkServerStub;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The React host on the stand-in: page routing, device events to JS, the background timer, the headless task. */
@RunWith(RobolectricTestRunner.class)
public class ReactTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /** Device events JS receives, as "name=data". */
    private final List<String> js = new CopyOnWriteArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> js.add(name + "=" + data);

    @Before
    public void setUp() {
        TestSupport.resetSdk();
        // sCanGoback is static and one test sets it to true, so each test starts with it false.
        NativeLogic.sCanGoback = false;
        DeviceEventManagerModule.LISTENERS.add(listener);
    }

    @After
    public void tearDown() {
        DeviceEventManagerModule.LISTENERS.remove(listener);
    }

    private static DhReactActivity start() {
        return Robolectric.buildActivity(DhReactActivity.class).setup().get();
    }

    private static String page(DhReactActivity a) {
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * Reads a private field declared on the object's own class, not on its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void routesPagesHidesKeyboardGuardsBack() {
        DhReactActivity.isNoticePage = true;
        DhReactActivity.pageType = "BindTel";
        // The notice flag wins over pageType, and it is cleared after one use, so the next start
        // shows BindTel.
        assertEquals("ShowNoticeInfo", page(start()));
        assertEquals("BindTel", page(start()));
        DhReactActivity.pageType = "LoginSuccess";
        assertEquals("LoginSuccess", page(start()));
        DhReactActivity.pageType = "Other";
        // With pageType left as "Other", each later start picks its page from stored state:
        // default state gives UserAgentment. The preference and user changes then lead to
        // OneKeyRegister, Login, AutoLogin and finally Login again.
        assertEquals("UserAgentment", page(start()));
        PreferenceUtil.putBoolean(ctx, "agree_user_agentment", false);
        UserDao.getInstance(ctx).save("u1", "p1", "t1");
        assertEquals("OneKeyRegister", page(start()));
        PreferenceUtil.putBoolean(ctx, "is_first_in", false);
        assertEquals("Login", page(start()));
        UserDao.getInstance(ctx).saveCur("u1");
        assertEquals("AutoLogin", page(start()));
        PreferenceUtil.putBoolean(ctx, "last_login_status", false);
        DhReactActivity a = start();
        assertEquals("Login", page(a));
        EditText field = new EditText(a);
        a.setContentView(field, new ViewGroup.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).setCurrentFocus(field);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        // A touch at (50,50) lands inside the 100 by 100 field, so the keyboard stays up.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 50, 0));
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A touch at (50,500) is outside the focused field and hides the keyboard.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 500, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Back is ignored while sCanGoback is false; once it is true, the same call finishes the
        // host.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        NativeLogic.sCanGoback = true;
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void nativeCallsReachJs() throws Exception {
        SdkServerStub server = TestSupport.startServer();
        NativeLogic logic = NativeLogic.getInstance();
        LoginResponse response = new LoginResponse();
        response.setUserShowName("Neo");
        logic.setLoginAccount("u1");
        logic.setResultResponse(response);
        DhReactActivity a = start();
        // The login account and result set before start, and this token, all reach JS as device
        // events.
        logic.onLoginResp("tok");
        Configuration c = new Configuration();
        c.orientation = Configuration.ORIENTATION_LANDSCAPE;
        a.onConfigurationChanged(c);
        // ORIENTATION_LANDSCAPE is 2, so a landscape change arrives as "configurationChanged=2".
        assertTrue(js.toString(), js.containsAll(List.of("loginAccount=u1", "loginResp=tok", "configurationChanged=2")));
        assertTrue(js.toString(), js.stream().anyMatch(e -> e.startsWith("loginResult=") && e.contains("Neo")));

        // With verifi_type 1 a correct code emits passVerifiLogin, where type 2 in CaptchaTest
        // emits passVerifiRegister.
        VerifyCodeActivity v = Robolectric.buildActivity(VerifyCodeActivity.class,
                new Intent(ctx, VerifyCodeActivity.class).putExtra("verifi_type", 1)).setup().get();
        String key = (String) field(v, "captcha_key");
        TestSupport.await(() -> server.lastCaptchaCode(key) != null);
        ((EditText) v.findViewById(R.id.darkhorse_et_input_verify_code)).setText(server.lastCaptchaCode(key));
        v.findViewById(R.id.darkhorse_bt_submit_verify_code).performClick();
        TestSupport.await(() -> js.contains("passVerifiLogin=null"));
        assertTrue(v.isFinishing());
    }

    /**
     * Counts timer ticks, which the module emits as "poll" events with null data.
     */
    private long polls() {
        return js.stream().filter("poll=null"::equals).count();
    }

    @Test
    public void timerPollsUntilStopped() throws Exception {
        BackGroundTimerModule timer = (BackGroundTimerModule) start().getCurrentReactContext()
                .getNativeModule("RNBackgroundTimer");
        // The module's handler is private; its looper is driven directly so the test controls the
        // timer's clock.
        ShadowLooper looper = shadowOf(((Handler) field(timer, "mHandler")).getLooper());
        timer.start(1000);
        looper.idleFor(Duration.ofMillis(500));
        // Starting again at 500 ms restarts the wait, so the first poll comes at 1500 ms: none at
        // 1499, one at 1500.
        timer.start(1000);
        looper.idleFor(Duration.ofMillis(999));
        assertEquals(0, polls());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, polls());
        // The new 3000 ms delay applies only after the poll already scheduled 1000 ms ahead. That
        // poll fires at 2500 ms and the next one at 5500 ms.
        timer.setTimeDelay(3000);
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(2, polls());
        looper.idleFor(Duration.ofMillis(2999));
        assertEquals(2, polls());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(3, polls());
        // After stop, ten more seconds bring no further polls.
        timer.stop();
        looper.idleFor(Duration.ofMillis(10000));
        assertEquals(3, polls());
    }

    @Test
    public void socketServiceStartsTaskOnlyWithExtras() {
        // The static last-task field is cleared, so the null check sees only what this service
        // started.
        HeadlessJsTaskService.sLastStartedTask = null;
        // An intent without extras starts no headless task.
        Robolectric.buildService(RnSocketService.class, new Intent(ctx, RnSocketService.class)).create().startCommand(0, 1);
        assertNull(HeadlessJsTaskService.sLastStartedTask);
        Robolectric.buildService(RnSocketService.class,
                new Intent(ctx, RnSocketService.class).putExtra("host", "h1")).create().startCommand(0, 2);
        // With a host extra the service starts SocketTask with a 5000 ms timeout, allowed in the
        // foreground and carrying the extras as task data.
        HeadlessJsTaskConfig task = HeadlessJsTaskService.sLastStartedTask;
        assertEquals("SocketTask", task.getTaskKey());
        assertEquals(5000, task.getTimeout());
        assertTrue(task.isAllowedInForeground());
        assertEquals("h1", task.getData().get("host"));
    }
}
