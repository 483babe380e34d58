package com.velvonex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvonex.core.utils.HttpUtil;
import com.velvonex.stub.server.SdkServerStub;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/** Shared by the tests: the server stand-in, waiting for async answers, fresh SDK singletons. */
public final class TestSupport {

    private static SdkServerStub sServer;

    private static final String[] SINGLETONS = {
            "com.velvonex.core.UnionSDK", "com.velvonex.core.db.DbHelper", "com.velvonex.core.db.UserDao",
            "com.velvonex.core.db.AnalysisEventDao", "com.velvonex.core.server.observer.ObserverManager",
            "com.velvonex.core.common.bean.SdkInfo", "com.velvonex.core.common.bean.DeviceInfo",
            "com.velvonex.core.server.login.LoginManager", "com.velvonex.core.server.pay.PayManager",
            "com.velvonex.core.react.NativeLogic", "com.velvonex.core.react.BundleManager",
            "com.velvonex.core.react.view.CustomToast",
            "com.velvonex.usercenter.widget.UserCenterDialog"};

    private TestSupport() {
    }

    /** The one server stand-in of this run, on 127.0.0.1; the SDK's requests go to it. */
    public static synchronized SdkServerStub startServer() {
        if (sServer == null) {
            sServer = SdkServerStub.start(0);
        }
        System.setProperty("velvonex.server", sServer.baseUrl());
        return sServer;
    }

    /** Posts a form to the server stand-in as the game's own server would; gives the reply's content. */
    public static JSONObject post(String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        Request request = new Request.Builder().url(startServer().baseUrl() + path).post(form.build()).build();
        try (Response response = HttpUtil.client().newCall(request).execute()) {
            return new JSONObject(response.body().string()).optJSONObject("content");
        }
    }

    /** Runs the main looper until cond holds; fails after 10 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in 10 s");
    }

    /** Waits until no request of the SDK runs and its answers have run, so that none reaches the next test. */
    public static void settle() {
        await(() -> HttpUtil.client().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the SDK's singletons (and UnionSDK's static callbacks), as a new start of the game would. */
    public static void resetSdk() {
        for (String name : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(name);
                for (Field field : cls.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                            && (field.getType() == cls || name.endsWith("UnionSDK"))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // a class not in this build has nothing to reset
            }
        }
        com.velvonex.core.server.push.PushManager.sNoticeShowed = false;
    }
}
