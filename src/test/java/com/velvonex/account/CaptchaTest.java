/*
 * Drives the image-code verification page in registration mode (verifi_type 2) against the server
 * stub from TestSupport, while a listener on DeviceEventManagerModule.LISTENERS collects the name
 * of each device event sent toward JS. The single test reads the page's private captcha_key by
 * reflection, waits for the image, refreshes it, then tries a blank answer and a wrong answer.
 * Finally it submits the code the stub recorded for that key and expects the page to finish and
 * emit passVerifiRegister. The listener is added inside the test and removed in tearDown, so it
 * does not stay on the shared static list.
 */
package com.velvonex.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.EditText;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.velvonex.TestSupport;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.activity.VerifyCodeActivity;
import com.velvonex.darkhorse_ui.react.DhReactActivity;
import com.velvonex.darkhorse_ui.view.ScrapingView;
import com.velvonex.stub.server.SdkServerStub;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The image captcha screen against the stand-in, which draws the code and checks the answer. */
@RunWith(RobolectricTestRunner.class)
public class CaptchaTest {

    /**
     * A thread-safe list, so the listener can add names from whichever thread sends an event while
     * await and contains read it.
     */
    private final List<String> js = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the event name and drops the payload, so the final check can match a bare name
     * such as passVerifiRegister.
     */
    private final DeviceEventManagerModule.RCTDeviceEventEmitter listener = (name, data) -> js.add(name);

    @After
    public void tearDown() {
        // LISTENERS is static; without this removal the listener would keep collecting events
        // during later tests in the same JVM.
        DeviceEventManagerModule.LISTENERS.remove(listener);
    }

    @Test
    public void captchaLoadsRefreshesRefusesWrongAndPassesRegister() throws Exception {
        SdkServerStub server = TestSupport.startServer();
        TestSupport.resetSdk();
        DeviceEventManagerModule.LISTENERS.add(listener);
        Robolectric.buildActivity(DhReactActivity.class).setup();
        // Only create() runs here, not start or resume, so the page has its views and its first
        // image request before any layout pass; the rest of the lifecycle runs after the image
        // arrives.
        ActivityController<VerifyCodeActivity> controller = Robolectric.buildActivity(VerifyCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VerifyCodeActivity.class).putExtra("verifi_type", 2)).create();
        VerifyCodeActivity page = controller.get();
        // captcha_key is private; reading it lets the test ask the stub for the exact code it drew
        // under this key.
        Field f = VerifyCodeActivity.class.getDeclaredField("captcha_key");
        f.setAccessible(true);
        String key = (String) f.get(page);
        ScrapingView image = page.findViewById(R.id.darkhorse_img_verify_code);
        // the image comes before the first layout, as it may on a fast network
        TestSupport.await(() -> image.getDrawable() != null);
        controller.start().resume().visible();
        Drawable first = image.getDrawable();
        page.findViewById(R.id.darkhorse_tv_verify_code_refresh).performClick();
        // A reference comparison: the refresh must install a new Drawable object, not just redraw
        // the old one.
        TestSupport.await(() -> image.getDrawable() != first);

        EditText input = page.findViewById(R.id.darkhorse_et_input_verify_code);
        // Two spaces must be refused like empty input, so the page trims the text before checking;
        // the toast is awaited because it may be posted later.
        input.setText("  ");
        page.findViewById(R.id.darkhorse_bt_submit_verify_code).performClick();
        TestSupport.await(() -> ShadowToast.showedToast("验证码不能为空"));
        input.setText("x");
        page.findViewById(R.id.darkhorse_bt_submit_verify_code).performClick();
        TestSupport.await(() -> ShadowToast.showedToast("验证码错误"));
        // After a wrong code, onKeyDown returns true for back, meaning the key is consumed, and
        // the page stays open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(page.isFinishing());

        // The key was read before the refresh and still works, because the stub returns the latest
        // code for a key; a refresh draws a new code under the same key.
        input.setText(server.lastCaptchaCode(key));
        page.findViewById(R.id.darkhorse_bt_submit_verify_code).performClick();
        TestSupport.await(page::isFinishing);
        // The event list is the assertion message, so a failure prints every event name that was
        // heard.
        assertTrue(js.toString(), js.contains("passVerifiRegister"));
    }
}
