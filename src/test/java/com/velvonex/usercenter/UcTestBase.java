/*
 * Shared setup for the user-center tests: it starts a server through TestSupport and resets the
 * SDK. It inits UnionSDK on a plain activity and signs a fresh account in over HTTP (register,
 * then authorize, then accessToken). The result is left in user and account. Logout callbacks are
 * counted in logouts, and logoutOnMain records their thread. event() lets tests look up what the
 * SDK uploaded.
 */
package com.velvonex.usercenter;

import android.app.Activity;
import android.os.Looper;

import com.velvonex.TestSupport;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.db.UserDao;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.utils.PreferenceUtil;
import com.velvonex.stub.server.SdkServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.Map;

/** A game with the SDK initialised and a user signed in at the server stand-in. */
abstract class UcTestBase {

    SdkServerStub server;
    Activity activity;
    UnionSDK sdk;
    UnionUserInfo user;
    String account;
    /**
     * Counts onSuccess calls on the game callback. Tests assert exact values, so it is zeroed at
     * the end of setup.
     */
    int logouts;
    /**
     * True when the latest callback ran on the main looper. Tests use it to check that logouts
     * triggered off the main thread are delivered on main.
     */
    boolean logoutOnMain;

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Before
    public void setUpGame() throws Exception {
        server = TestSupport.startServer();
        TestSupport.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = UnionSDK.getInstance();
        // The same callback serves as the logout callback and as the init callback. Any init
        // success would therefore also bump logouts.
        UnionCallBack game = new UnionCallBack() {
            public void onSuccess(Object o) {
                logouts++;
                logoutOnMain = Looper.myLooper() == Looper.getMainLooper();
            }

            public void onFailure(String msg) {
            }
        };
        sdk.setLogoutCallBack(game);
        sdk.init(activity, game);
        // Reset after init so that a success reported by init is not counted as a logout.
        logouts = 0;
        // Varies per run so each test registers a new name. For example, nanoTime 123456789012
        // gives 123456789012 % 100000000 = 56789012, so the account is "uc56789012".
        account = "uc" + System.nanoTime() % 100000000;
        TestSupport.post("/v1/register", "union_user_account", account, "union_password", "secret1");
        // The authorize code is exchanged once at accessToken. That response's user id and token
        // are the only fields copied into user.
        String code = TestSupport.post("/v1/authorize", "union_user_account", account, "union_password", "secret1")
                .getString("authorize_code");
        JSONObject token = TestSupport.post("/v1/oauth/accessToken", "authorize_code", code);
        user = new UnionUserInfo();
        user.setUnion_user_id(token.getString("union_user_id"));
        user.setAccess_token(token.getString("access_token"));
        // Marks the account as current and logged in on the device, as a real login would leave
        // it.
        UserDao.getInstance(activity).saveCur(account);
        PreferenceUtil.putBoolean(activity, "is_login", true);
    }

    /** The upload to path whose key is value, or null. */
    Map<String, String> event(String path, String key, String value) {
        // Returns the first upload that matches in the server's order. An event lacking key never
        // matches, and value must not be null.
        for (Map<String, String> e : server.events()) {
            if (path.equals(e.get("path")) && value.equals(e.get(key))) {
                return e;
            }
        }
        return null;
    }
}
