/*
 * Runs one full session of GameActivity under Robolectric against a local SdkServerStub. The
 * session covers init, one-tap registration and login, the game-server token exchange, role
 * upload, a payment, logout and exit. play() chains these steps. open() launches each screen the
 * SDK started and pauses the game, back() resumes it, and waitFor() runs the main looper until
 * GameActivity.results shows the expected callback line. The game controller field must be set
 * before open() or back() is called.
 */
package com.velvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.darkhorse_res.R;
import com.velvonex.stub.server.SdkServerStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in on 127.0.0.1 and plays the example game under Robolectric: the screens
 * the SDK starts are launched as Android would, and text and clicks are entered as a player would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    private ActivityController<GameActivity> game;

    @Test
    public void play() throws Exception {
        // The port comes from the system property example.port and defaults to 8731, so a run can
        // move it with -Dexample.port.
        SdkServerStub server = SdkServerStub.start(Integer.getInteger("example.port", 8731));
        // The base URL is published under velvonex.server before any activity is built.
        System.setProperty("velvonex.server", server.baseUrl());
        System.out.println("[example] server stand-in at " + server.baseUrl());
        // This hook acts as the game's own server. GameActivity calls it on a worker thread with
        // the login response, and exchange() trades the authorize code for the user.
        GameActivity.sGameServer = loginResponse -> exchange(server.baseUrl(), loginResponse.getAuthorizeCode());
        try {
            // setup() runs create, start and resume, so onCreate calls sdk.init here. The
            // controller is kept in a field because open() and back() pause and resume it.
            game = Robolectric.buildActivity(GameActivity.class).setup();
            GameActivity activity = game.get();
            // waitFor idles the main looper until a result starting with init appears, and fails
            // after 15 s.
            waitFor(() -> activity.results.stream().anyMatch(r -> r.startsWith("init")));

            click(activity, "登录");
            // The login button made the SDK start its login screen, and open() launches that
            // screen.
            Activity login = open(activity);
            click(login, "一键注册");
            TextView account = login.findViewById(R.id.darkhorse_et_account);
            // One-tap registration fills the account field once the server answers, and a
            // non-empty field is the only sign this step waits on.
            waitFor(() -> account.getText().length() > 0);
            System.out.println("[player] registered " + account.getText());
            click(login, "登录");
            // The login screen finishes itself after a successful login, and the game is brought
            // back only after that.
            waitFor(() -> login.isFinishing());
            back();
            // onLoginRsp is printed only after the worker thread in GameActivity got the user from
            // exchange() and posted back to the UI thread, so this line proves the whole token
            // exchange happened.
            waitFor(() -> activity.results.stream().anyMatch(r -> r.startsWith("onLoginRsp")));

            click(activity, "进入游戏");
            click(activity, "买元宝");
            Activity pay = open(activity);
            // The Alipay row is chosen by its view id, and the pay callback arrives
            // asynchronously.
            pay.findViewById(R.id.darkhorse_rl_alipay).performClick();
            waitFor(() -> activity.results.stream().anyMatch(r -> r.startsWith("pay on")));
            // The pay screen may already have closed itself, so its close image is pressed only
            // while it is still open.
            if (!pay.isFinishing()) {
                pay.findViewById(R.id.darkhorse_img_native_close).performClick();
            }
            back();

            click(activity, "注销");
            click(activity, "退出");
            // sdk.exit shows LogicAction's confirmation dialog, and Robolectric keeps the latest
            // dialog so that its positive button can be pressed.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The positive button reaches GameActivity's ExitCallBack, which prints exit onExit
            // and finishes the activity.
            waitFor(() -> activity.results.contains("exit onExit"));
            // The finished game is taken through the rest of its lifecycle, so onDestroy reaches
            // the SDK.
            game.pause().stop().destroy();
        } finally {
            // The server is stopped even when a step throws or a wait times out.
            server.stop();
        }
    }

    /** The game's server: trades the SDK's authorize code for the user's id and token. */
    private static UnionUserInfo exchange(String base, String code) throws Exception {
        // The request goes to /v1/oauth/accessToken on the same base URL. setDoOutput turns it
        // into a POST carrying authorize_code as a form body.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v1/oauth/accessToken").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("authorize_code=" + URLEncoder.encode(code, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // With the \A delimiter, Scanner returns the whole body as one token, and an empty body
        // makes next() throw NoSuchElementException.
        String body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The reply must hold a content object with union_user_id and access_token. getString
        // throws JSONException if either is missing, and GameActivity prints that as a game server
        // error.
        JSONObject content = new JSONObject(body).getJSONObject("content");
        UnionUserInfo user = new UnionUserInfo();
        user.setUnion_user_id(content.getString("union_user_id"));
        user.setAccess_token(content.getString("access_token"));
        return user;
    }

    /** The screen the game's activity started, launched as Android would, the game paused behind it. */
    private Activity open(Activity from) {
        // getNextStartedActivity removes the recorded intent, so each started screen is opened
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        System.out.println("[android] start " + intent.getComponent().getShortClassName());
        // The game is paused the way the system pauses an activity when another comes to the
        // front, so GameActivity.onPause reaches the SDK.
        game.pause();
        Class<? extends Activity> cls;
        try {
            // The screen's class is loaded from the component name, so one helper can open any SDK
            // screen.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Passing the original intent keeps its extras, such as the PayInfo that LogicAction.pay
        // adds.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The SDK's screen is closed: the game comes back to the front. */
    private void back() {
        // Only resume is needed, because open() paused the game but did not stop it.
        game.resume();
    }

    /**
     * Finds a Button anywhere in the window whose text equals the label and clicks it. It then
     * idles the main looper so posted work runs before the next step.
     */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no button " + text);
        }
        System.out.println("[player] click " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search is depth-first in child order, so when two Buttons share a label, the one
     * earliest in the tree wins.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The deadline is 15 000 ms from now. Each pass runs the main looper's pending tasks and
        // then sleeps 20 ms, which lets background work such as the login exchange move forward.
        long end = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game waited 15 s in vain");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
