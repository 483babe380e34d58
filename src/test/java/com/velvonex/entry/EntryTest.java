/*
 * Exercises the UnionSDK entry points a game calls: init, login through the native screens,
 * auto-login with phone binding, the notice page, logout, exit and lifecycle hooks. setUp starts a
 * fresh server stub and resets the SDK before each test. Callbacks from cb write "name:ok" or
 * "name:message" into got and keep the latest LoginResponse, and tests wait on these with
 * TestSupport.await. Robolectric does not launch the screens the SDK starts; open takes the next
 * started intent, checks its target class and builds that activity, so tests call it in the order
 * the pages are started. TestSupport.settle runs after each test.
 */
package com.velvonex.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonex.TestSupport;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.action.LogicAction;
import com.velvonex.core.db.AnalysisEventDao;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.interfaces.ExitCallBack;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.AccountVerifyManager;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.activity.AutoActivity;
import com.velvonex.darkhorse_ui.activity.BindTelActivity;
import com.velvonex.darkhorse_ui.activity.LoginActivity;
import com.velvonex.darkhorse_ui.react.DhReactActivity;
import com.velvonex.stub.server.SdkServerStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The game's calls on UnionSDK: init, login screens against the server stand-in, logout, exit, lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private SdkServerStub server;
    private Activity game;
    private UnionSDK sdk;
    /** What the game's callbacks received, e.g. "init:ok", "login:账号或密码错误". */
    private final List<String> got = new ArrayList<>();
    /**
     * Latest LoginResponse delivered to any cb success; the auto-login test sets it back to null
     * to wait for the next one.
     */
    private LoginResponse response;

    /**
     * Success adds "name:ok" whatever the payload, and also keeps the payload when it is a
     * LoginResponse.
     */
    private UnionCallBack cb(final String name) {
        return new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                got.add(name + ":ok");
                if (o instanceof LoginResponse) {
                    response = (LoginResponse) o;
                }
            }

            @Override
            public void onFailure(String msg) {
                got.add(name + ":" + msg);
            }
        };
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = UnionSDK.getInstance();
    }

    /**
     * Sets the logout callback before init, because init without one fails, as
     * initWithoutLogoutCallbackFails shows.
     */
    private void init() {
        sdk.setLogoutCallBack(cb("logout"));
        sdk.init(game, cb("init"));
    }

    /**
     * getNextStartedActivity consumes the intent, so each call moves on to the next page started;
     * the assertion fails early if the SDK opened a different screen.
     */
    private <T extends Activity> T open(Activity from, Class<T> page) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private EditText text(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void initReportsSuccessRecordsEventsAndShowsSignRefusal() {
        init();
        assertEquals(Arrays.asList("init:ok"), got);
        // onCreate records the analysis event "501" as the only stored event. The expected toast
        // is awaited because it can show after this call returns.
        sdk.onCreate(game, null);
        assertEquals(Arrays.asList("501"), AnalysisEventDao.getInstance(game).findAll());
        TestSupport.await(() -> ShadowToast.showedToast("签名校验失败"));
    }

    @Test
    public void initWithoutLogoutCallbackFails() {
        // Only init is called, with no logout callback set, and it reports a failure whose message
        // begins "UnionSDK init fail".
        sdk.init(game, cb("init"));
        assertTrue(got.get(0).startsWith("init:UnionSDK init fail"));
        // onActivityResult after a failed init must return without throwing.
        sdk.onActivityResult(1, Activity.RESULT_OK, null);
    }

    @Test
    public void registerThenLoginThroughLoginScreen() {
        init();
        sdk.login(game, cb("login"));
        LoginActivity page = open(game, LoginActivity.class);

        // With both fields empty, login is refused on the spot: the toast is read at once, without
        // waiting.
        click(page, R.id.darkhorse_bt_login);
        assertEquals("账号或密码不能为空", ShadowToast.getTextOfLatestToast());

        // Register count before the click; registering must add exactly one.
        int registered = AccountVerifyManager.getCurrentRegisterTimes(page);
        click(page, R.id.darkhorse_bt_register);
        EditText account = text(page, R.id.darkhorse_et_account);
        EditText password = text(page, R.id.darkhorse_et_password);
        // Registration fills in a new account and password asynchronously, so the test waits until
        // both fields have text.
        TestSupport.await(() -> account.length() > 0 && password.length() > 0);
        assertEquals(registered + 1, AccountVerifyManager.getCurrentRegisterTimes(page));
        String pw = password.getText().toString();

        // Appending "x" makes the password wrong; the failure reaches both the game callback and a
        // toast, and the page stays open.
        password.setText(pw + "x");
        click(page, R.id.darkhorse_bt_login);
        TestSupport.await(() -> got.contains("login:账号或密码错误"));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        password.setText(pw);
        click(page, R.id.darkhorse_bt_login);
        // With the right password the game gets a LoginResponse carrying an authorize code. The
        // account becomes the current user, is_login is set and a custom welcome toast names the
        // account.
        TestSupport.await(() -> response != null);
        assertNotNull(response.getAuthorizeCode());
        assertEquals(account.getText().toString(), UserDao.getInstance(game).findPassword("cur"));
        assertTrue(PreferenceUtil.getBoolean(game, "is_login"));
        TextView welcome = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_auth_account);
        assertEquals(account.getText() + " ，欢迎进入游戏", welcome.getText().toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void storedAccountAutoLogsInAndBindsPhone() {
        // Reuses the whole previous test as setup, so a current account is already stored when
        // login is called again.
        registerThenLoginThroughLoginScreen();
        response = null;
        sdk.login(game, cb("login"));
        AutoActivity auto = open(game, AutoActivity.class);
        // Moves the main looper clock four seconds forward, so any delayed auto-login step within
        // that time runs before the test waits for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        TestSupport.await(() -> shadowOf(auto).peekNextStartedActivity() != null);
        // peek leaves the intent in place for open and keeps it, because receiveResult needs the
        // same intent later.
        Intent bindIntent = shadowOf(auto).peekNextStartedActivity();
        BindTelActivity bind = open(auto, BindTelActivity.class);

        // phone errors in SmsViewGroup: no request, the button stays usable
        click(bind, R.id.darkhorse_btn_verify_code);
        // Tapping with no number gives a toast and sends no request.
        assertEquals("请先输入手机号", ShadowToast.getTextOfLatestToast());
        text(bind, R.id.darkhorse_etx_tel).setText("2345");
        click(bind, R.id.darkhorse_btn_verify_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // A malformed number leaves the button enabled, so the user can correct it and retry.
        assertTrue(bind.findViewById(R.id.darkhorse_btn_verify_code).isEnabled());

        text(bind, R.id.darkhorse_etx_tel).setText("13800001111");
        click(bind, R.id.darkhorse_btn_verify_code);
        // A valid number disables the button at once, before the request completes.
        assertFalse(bind.findViewById(R.id.darkhorse_btn_verify_code).isEnabled());
        // Waits for the stub to record the SMS code it generated for the number, then types that
        // code.
        TestSupport.await(() -> server.lastSmsCode("13800001111") != null);
        text(bind, R.id.darkhorse_etx_verify_code).setText(server.lastSmsCode("13800001111"));
        click(bind, R.id.darkhorse_bt_bind);
        TestSupport.await(bind::isFinishing);
        // Binding ends the page with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

        // Feeds the bind page's result back to the auto-login page. It then puts the phone number
        // into the response's show name and finishes.
        shadowOf(auto).receiveResult(bindIntent, Activity.RESULT_OK, shadowOf(bind).getResultIntent());
        assertEquals("13800001111", response.getUserShowName());
        assertTrue(auto.isFinishing());
    }

    @Test
    public void noticeFirstThenLoginAfterItsResult() {
        // Sets a notice for app id 10001 only while init fetches it; the finally block clears it
        // even if the wait fails.
        server.setNotice("10001", "停服维护公告");
        try {
            init();
            TestSupport.await(() -> !PreferenceUtil.getString(game, "notice_info").isEmpty());
        } finally {
            server.setNotice("10001", "");
        }
        sdk.login(game, cb("login"));
        // With a notice stored, login first starts DhReactActivity for a result with
        // NOTICE_REQUEST_CODE and the notice flag set. The login screen opens only after that
        // result is reported.
        ShadowActivity.IntentForResult notice = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(DhReactActivity.class.getName(), notice.intent.getComponent().getClassName());
        assertEquals(LogicAction.NOTICE_REQUEST_CODE, notice.requestCode);
        assertTrue(DhReactActivity.isNoticePage);
        sdk.onActivityResult(LogicAction.NOTICE_REQUEST_CODE, Activity.RESULT_OK, null);
        open(game, LoginActivity.class);
    }

    @Test
    public void logoutReportsAndClearsLoginFlag() {
        init();
        PreferenceUtil.putBoolean(game, "is_login", true);
        // Logout answers through the logout callback set by init and clears the is_login flag.
        sdk.logout(game);
        assertTrue(got.contains("logout:ok"));
        assertFalse(PreferenceUtil.getBoolean(game, "is_login"));
    }

    /**
     * Clicks a button of the latest dialog, then idles the main looper so work posted by the click
     * runs before the next exit call.
     */
    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitAsksToConfirm() {
        ExitCallBack exit = new ExitCallBack() {
            @Override
            public void onExit() {
                got.add("exit");
            }

            @Override
            public void onContinueGame() {
                got.add("continue");
            }
        };
        // Positive confirms exit and calls onExit; negative calls onContinueGame.
        sdk.exit(game, exit);
        answer(AlertDialog.BUTTON_POSITIVE);
        sdk.exit(game, exit);
        answer(AlertDialog.BUTTON_NEGATIVE);
        // A null activity gets onContinueGame without a dialog being answered, giving the third
        // entry.
        sdk.exit(null, exit);
        assertEquals(Arrays.asList("exit", "continue", "continue"), got);
    }

    @Test
    public void lifecycleRecordsEventsAndBroadcasts() {
        init();
        sdk.onCreate(game, null);
        sdk.onStart(game);
        sdk.onResume(game);
        sdk.onPause(game);
        sdk.onStop(game);
        // The five hooks leave three events in this order; onCreate's is "501", as in the init
        // test.
        assertEquals(Arrays.asList("501", "503", "502"), AnalysisEventDao.getInstance(game).findAll());
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(game.getApplication()).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        // containsAll ignores order and any extra broadcasts, but all three actions must have been
        // sent.
        assertTrue(actions.containsAll(Arrays.asList("com.dalan.onResume", "com.dalan.onPause", "com.dalan.onStop")));
    }
}
