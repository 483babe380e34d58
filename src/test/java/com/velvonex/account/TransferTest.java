/*
 * Tests how an account from the old SDK, recorded per app id in a JSON cache file on external
 * storage, moves into this SDK. Each test registers an old app at the server stub, and every
 * callback made by cb appends "name:result" to a shared list that the tests wait on. Without the
 * cache file, TransformManager.verifyTransferAppId fails with a null message. With the file, init
 * and then login open InheritAccountActivity, which shows the cached role and the old account
 * fetched from the server. Entering the game logs in as that account, stores it as current, routes
 * DhReactActivity to LoginSuccess and removes the app id from the file.
 */
package com.velvonex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.velvonex.TestSupport;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.LoginInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.TransformManager;
import com.velvonex.core.server.login.LoginResponse;
import com.velvonex.core.utils.FileUtil;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.activity.InheritAccountActivity;
import com.velvonex.darkhorse_ui.react.DhReactActivity;
import com.velvonex.stub.server.SdkServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Moving an account of the old SDK (its cache file on external storage) into this SDK at login. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private SdkServerStub server;
    private Activity game;
    /**
     * Path of the old SDK's cache, set in setUp; only the second test writes it, so the first runs
     * with no file there.
     */
    private File cache;
    /** What the callbacks got, e.g. "login:ok old1", "verify:null". */
    private final List<String> got = new CopyOnWriteArrayList<>();

    /**
     * Builds a callback whose name prefixes each entry, letting one list show which call answered
     * and in what order.
     */
    private UnionCallBack cb(final String name) {
        return new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                // Success entries carry the account for a LoginResponse, the role name for a
                // LoginInfo, or the object itself otherwise; a LoginResponse for account old42
                // adds "login:ok old42".
                got.add(name + ":ok " + (o instanceof LoginResponse ? ((LoginResponse) o).getUnionUserAccount()
                        : o instanceof LoginInfo ? ((LoginInfo) o).getRoleName() : o));
            }

            @Override
            public void onFailure(String msg) {
                // Failures add no "ok", so a null message yields "name:null".
                got.add(name + ":" + msg);
            }
        };
    }

    @After
    public void settle() {
        // Runs TestSupport.settle after each test.
        TestSupport.settle();
    }

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Relative to the external storage root, inside the hidden .dalan folder.
        cache = new File(Environment.getExternalStorageDirectory(), ".dalan/save_ysdk_cache_name.json");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutCacheFileTransferFails() {
        // The old app is known to the server, but no cache file is written, so the check fails.
        server.addOldApp("30001", "u1", "nocache1", "pw1234");
        TransformManager.verifyTransferAppId(game, cb("verify"));
        TestSupport.await(() -> !got.isEmpty());
        // "verify:null" can only come from onFailure with a null message, since every success
        // entry contains ":ok ".
        assertEquals(List.of("verify:null"), got);
    }

    @Test
    public void loginOpensTransferPageThenLogsInWithOldAccount() throws Exception {
        // nanoTime modulo 1000000 gives up to six digits, making a name clash with accounts left
        // by other runs on the same stub unlikely.
        String account = "old" + System.nanoTime() % 1000000;
        server.addOldApp("40001", "u9", account, "pw5678");
        // Keyed by app id 40001 to match the old app registered above; the role fields are what
        // the transfer page shows.
        FileUtil.saveInfoInFile(cache.getPath(), "{\"40001\":{\"uid\":\"u9\",\"app_id\":\"40001\",\"open_id\":\"o9\","
                + "\"login_type\":\"1\",\"server_name\":\"S1\",\"role_name\":\"Hero\",\"role_level\":\"12\"}}");
        UnionSDK sdk = UnionSDK.getInstance();
        sdk.setLogoutCallBack(cb("logout"));
        sdk.init(game, cb("init"));
        // mLoginInfo is private; the test waits until init has set it before calling login.
        Field info = UnionSDK.class.getDeclaredField("mLoginInfo");
        info.setAccessible(true);
        // The predicate cannot throw a checked exception, so IllegalAccessException is rethrown as
        // an AssertionError.
        TestSupport.await(() -> {
            try {
                return info.get(sdk) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        sdk.login(game, cb("login"));
        // getNextStartedActivity consumes the intent, so the one-element array keeps the intent
        // from the call that returned it, for use after the wait.
        Intent[] next = new Intent[1];
        TestSupport.await(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(InheritAccountActivity.class.getName(), next[0].getComponent().getClassName());

        InheritAccountActivity page = Robolectric.buildActivity(InheritAccountActivity.class, next[0]).setup().get();
        // The server label is the cached server_name followed by a fixed suffix; role level gets
        // an "LV " prefix.
        assertEquals("S1服务器：", text(page, R.id.darkhorse_tv_server_name));
        assertEquals("Hero", text(page, R.id.darkhorse_tv_role_name));
        assertEquals("LV 12", text(page, R.id.darkhorse_tv_role_level));
        // The account is awaited, unlike the role fields taken from the cache, because it arrives
        // from the server after setup.
        TestSupport.await(() -> account.equals(text(page, R.id.tv_inherit_account)));
        assertEquals("pw5678", text(page, R.id.tv_inherit_password));

        page.findViewById(R.id.darkhorse_tv_inherit_enter_game).performClick();
        TestSupport.await(() -> got.contains("login:ok " + account));
        assertTrue(page.isFinishing());
        // Entering the game closes the transfer page and starts the React host with pageType set
        // to LoginSuccess.
        assertEquals(DhReactActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals("LoginSuccess", DhReactActivity.pageType);
        // The transferred account is now the current user in the local user store.
        assertEquals(account, UserDao.getInstance(game).findPassword("cur"));
        // The app id's entry is removed from the cache file after the transfer.
        assertFalse(FileUtil.readSaveFileStr(cache.getPath()).contains("40001"));
    }
}
