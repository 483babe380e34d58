/*
 * A minimal game screen that calls the SDK's public methods and records every callback line in
 * results, which ExampleRun polls. onCreate builds five buttons, passes onCreate to the SDK, sets
 * the logout callback and then calls init. Each lifecycle method and onActivityResult is forwarded
 * to the SDK after super. A successful login hands the response to the static sGameServer on a
 * worker thread and reports the returned user to the SDK with onLoginRsp on the UI thread, so
 * sGameServer must be set before login is pressed.
 */
package com.velvonex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.interfaces.ExitCallBack;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.login.LoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's part: one activity that uses the SDK as a game does and prints each callback result.
 */
public class GameActivity extends Activity {

    /** Every callback result, in order. */
    public final List<String> results = new CopyOnWriteArrayList<>();

    /** Gets the user from the game's own server once the SDK has logged in. */
    public interface GameServer {
        /**
         * This is called on a worker thread, so it may block on the network. Any exception it
         * throws is printed and not passed to the SDK.
         */
        UnionUserInfo userOf(LoginResponse loginResponse) throws Exception;
    }

    /**
     * The field is static so that the test can set it before the activity exists. It is read only
     * when a login succeeds.
     */
    public static GameServer sGameServer;

    /**
     * The same singleton receives both this activity's lifecycle calls and the player's actions.
     */
    private final UnionSDK sdk = UnionSDK.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Each label maps to one SDK call, and ExampleRun finds the buttons by these exact texts.
        addButton(layout, "登录", this::login);
        addButton(layout, "进入游戏", () -> uploadRole(1));
        addButton(layout, "买元宝", this::pay);
        addButton(layout, "注销", () -> sdk.logout(this));
        addButton(layout, "退出", this::exit);
        setContentView(layout);

        // The SDK hears onCreate first. The logout callback is set before init, so it is in place
        // before any logout button can be pressed.
        sdk.onCreate(this, savedInstanceState);
        sdk.setLogoutCallBack(callback("logout"));
        sdk.init(this, callback("init"));
    }

    private void addButton(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        layout.addView(button);
    }

    private void login() {
        sdk.login(this, new UnionCallBack<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse loginResponse) {
                print("login onSuccess account=" + loginResponse.getUnionUserAccount()
                        + " authorize_code=" + loginResponse.getAuthorizeCode());
                // the game's server is asked off the main thread, as Android requires for network calls
                new Thread(() -> {
                    try {
                        // The call blocks this thread. runOnUiThread then hands onLoginRsp to the
                        // main thread, where ExampleRun's waitFor idles the looper to run it.
                        UnionUserInfo user = sGameServer.userOf(loginResponse);
                        runOnUiThread(() -> {
                            sdk.onLoginRsp(GameActivity.this, user);
                            print("onLoginRsp union_user_id=" + user.getUnion_user_id());
                        });
                    } catch (Exception e) {
                        // This runs on the worker thread. results is a CopyOnWriteArrayList, so
                        // the test thread can read it while this line adds to it.
                        print("game server: " + e);
                    }
                }).start();
            }

            @Override
            public void onFailure(String msg) {
                print("login onFailure " + msg);
            }
        });
    }

    private void uploadRole(int action) {
        try {
            // put declares JSONException, so a failure while building the role data is printed and
            // nothing is uploaded.
            sdk.uploadUserData(this, new JSONObject().put("action", action).put("roleID", "r1")
                    .put("roleLevel", "1").put("roleName", "勇者").put("serverID", "s1").put("serverName", "一区"));
            print("uploadUserData action=" + action);
        } catch (JSONException e) {
            print(e.toString());
        }
    }

    private void pay() {
        PayInfo payInfo = new PayInfo();
        // The millisecond timestamp gives presses made at different milliseconds different order
        // ids.
        payInfo.setCp_order_id("game-" + System.currentTimeMillis());
        payInfo.setProduct_id("gold_60");
        payInfo.setProduct_name("60元宝");
        payInfo.setTotal_charge(600);
        // LogicAction.pay passes this PayInfo as an intent extra to NativePayActivity.
        sdk.pay(this, payInfo, callback("pay"));
    }

    private void exit() {
        sdk.exit(this, new ExitCallBack() {
            @Override
            public void onExit() {
                print("exit onExit");
                // The game finishes only when the player confirms exit, and onContinueGame leaves
                // it running.
                finish();
            }

            @Override
            public void onContinueGame() {
                print("exit onContinueGame");
            }
        });
    }

    /**
     * A raw UnionCallBack lets one wrapper serve init, logout and pay. Each line starts with the
     * given name, which ExampleRun matches by prefix.
     */
    private UnionCallBack callback(final String name) {
        return new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                // A null result prints just the name and onSuccess, for example init onSuccess,
                // because LogicAction.init passes null.
                print(name + " onSuccess" + (o == null ? "" : " " + o));
            }

            @Override
            public void onFailure(String msg) {
                print(name + " onFailure " + msg);
            }
        };
    }

    private void print(String line) {
        System.out.println("[game] " + line);
        // The list keeps the lines in the order the callbacks arrived.
        results.add(line);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdk.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sdk.onDestroy(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding lets the SDK see results such as the notice page's RESULT_OK under
        // NOTICE_REQUEST_CODE.
        sdk.onActivityResult(requestCode, resultCode, data);
    }
}
