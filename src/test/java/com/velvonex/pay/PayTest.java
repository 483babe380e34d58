/*
 * Tests the game's pay flow for a logged-in account. setUp registers and authorizes at the server
 * stub through TestSupport.post, swaps the authorize code for an access token, and passes the user
 * id and token to onLoginRsp. pay fills a PayInfo, calls UnionSDK.pay and builds the
 * NativePayActivity the SDK started. orderId reads PayManager's current order id, so tests can
 * wait for new orders and mark them paid at the stub. Results reach the game through gameCb as
 * "ok:<id>" or the failure message. The tests cover Alipay answering unpaid, WeChat results found
 * by an order status query on resume, a rejected amount, paying before login, and a pay started
 * from the user-centre web page.
 */
package com.velvonex.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velvonex.TestSupport;
import com.velvonex.core.UnionSDK;
import com.velvonex.core.common.bean.PayInfo;
import com.velvonex.core.common.bean.UnionUserInfo;
import com.velvonex.core.db.AnalysisEventDao;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.pay.PayManager;
import com.velvonex.darkhorse_res.R;
import com.velvonex.darkhorse_ui.pay.NativePayActivity;
import com.velvonex.stub.server.SdkServerStub;
import com.velvonex.usercenter.ui.BaseWebView;
import com.velvonex.usercenter.ui.UserCenterJsInterface;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The game's pay: chooser, order at the server stand-in, unpaid channel stand-ins, status query. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private SdkServerStub server;
    private Activity game;
    private UnionSDK sdk;
    private String userId;
    /** What the game's pay callback heard: "ok:<order id>" or the failure message. */
    private final List<String> got = new ArrayList<>();

    /**
     * One callback serves as init, logout and pay callback, so entries from any of them land in
     * the same list.
     */
    private final UnionCallBack gameCb = new UnionCallBack() {
        @Override
        public void onSuccess(Object o) {
            got.add("ok:" + o);
        }

        @Override
        public void onFailure(String msg) {
            got.add(msg);
        }
    };

    /** Logs in as a game does: a registered account, its access token from the game's server side. */
    @After
    public void settle() {
        TestSupport.settle();
    }

    @Before
    public void setUp() throws Exception {
        // The login is done by direct HTTP calls to the stub, not through the login screens, so
        // each test starts with a fresh session.
        server = TestSupport.startServer();
        TestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = UnionSDK.getInstance();
        sdk.setLogoutCallBack(gameCb);
        sdk.init(game, gameCb);
        // nanoTime modulo 100000000 keeps account names from repeating across runs on the same
        // stub.
        String account = "pay" + System.nanoTime() % 100000000;
        TestSupport.post("/v1/register", "union_user_account", account, "union_password", "secret1");
        JSONObject auth = TestSupport.post("/v1/authorize", "union_user_account", account, "union_password", "secret1", "login_type", "1");
        JSONObject user = TestSupport.post("/v1/oauth/accessToken", "authorize_code", auth.getString("authorize_code"));
        UnionUserInfo info = new UnionUserInfo();
        userId = user.getString("union_user_id");
        info.setUnion_user_id(userId);
        info.setAccess_token(user.getString("access_token"));
        sdk.onLoginRsp(game, info);
        // Drops the entries that init and login added, so tests see only pay results.
        got.clear();
    }

    /** The game pays; the chooser the SDK started is opened as Android would. */
    private ActivityController<NativePayActivity> pay(int charge) {
        PayInfo payInfo = new PayInfo();
        // A fresh game order id for every call, so orders within one test stay distinct.
        payInfo.setCp_order_id("cp-" + System.nanoTime());
        payInfo.setProduct_id("card");
        payInfo.setProduct_name("月卡");
        // The charge is in hundredths of the displayed price: 648 is shown as ￥6.48 by the
        // chooser.
        payInfo.setTotal_charge(charge);
        sdk.pay(game, payInfo, gameCb);
        Intent intent;
        // Skips any other activities the SDK started before the chooser.
        do {
            intent = shadowOf(game).getNextStartedActivity();
        } while (!NativePayActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(NativePayActivity.class, intent).setup();
    }

    /**
     * Reads the private mOrderId of the PayManager singleton, which holds the id of the latest
     * order it placed.
     */
    private static String orderId() {
        try {
            Field field = PayManager.class.getDeclaredField("mOrderId");
            field.setAccessible(true);
            return (String) field.get(PayManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks WeChat on the chooser and waits for the new order. */
    private String wechatOrder(NativePayActivity page) {
        // Keeps the previous id, so the wait ends only when a different, new order has been
        // placed.
        String before = orderId();
        page.findViewById(R.id.darkhorse_rl_wechat).performClick();
        TestSupport.await(() -> orderId() != null && !orderId().equals(before));
        return orderId();
    }

    @Test
    public void chooserShowsPriceAndAlipayAnswersUnpaid() {
        NativePayActivity page = pay(648).get();
        assertEquals("￥6.48", ((TextView) page.findViewById(R.id.darkhorse_tv_pay_price)).getText().toString());
        assertEquals("月卡", ((TextView) page.findViewById(R.id.darkhorse_native_product_pay)).getText().toString());

        // The Alipay channel reports unpaid through the game callback. No success toast appears
        // and the chooser stays open.
        page.findViewById(R.id.darkhorse_rl_alipay).performClick();
        TestSupport.await(() -> !got.isEmpty());
        assertEquals(Arrays.asList("支付宝未支付"), got);
        assertFalse(ShadowToast.showedToast("支付成功"));
        assertFalse(page.isFinishing());
        // The pay also uploads the role to the server for this user, seen as an upload_role event
        // the stub recorded.
        TestSupport.await(() -> server.events().stream()
                .anyMatch(e -> userId.equals(e.get("union_user_id")) && "upload_role".equals(e.get("type"))));

        // Closing ends the chooser; the local analysis store then holds the open, Alipay and close
        // events.
        page.findViewById(R.id.darkhorse_img_native_close).performClick();
        assertTrue(page.isFinishing());
        assertTrue(AnalysisEventDao.getInstance(game).findAll()
                .containsAll(Arrays.asList("sdk_pay_open", "sdk_pay_alipay", "sdk_pay_close")));
    }

    @Test
    public void wechatResultComesFromOrderStatusOnResume() {
        ActivityController<NativePayActivity> unpaid = pay(600);
        wechatOrder(unpaid.get());
        // Pausing and resuming mimics coming back from WeChat. The chooser hides its root while it
        // queries the order status, then finishes and reports the result.
        unpaid.pause().resume();
        assertEquals(View.INVISIBLE, unpaid.get().findViewById(R.id.rl_native_pay_root).getVisibility());
        TestSupport.await(unpaid.get()::isFinishing);
        assertEquals(Arrays.asList("未支付"), got);
        assertFalse(ShadowToast.showedToast("支付成功"));

        got.clear();
        ActivityController<NativePayActivity> paid = pay(600);
        String order = wechatOrder(paid.get());
        // The stub marks this order as paid, so the status query on resume returns paid and the
        // game gets "ok:" plus the order id.
        assertTrue(server.markPaid(order));
        paid.pause().resume();
        TestSupport.await(paid.get()::isFinishing);
        assertEquals(Arrays.asList("ok:" + order), got);
        assertTrue(ShadowToast.showedToast("支付成功"));
        assertTrue(AnalysisEventDao.getInstance(game).findAll().contains("sdk_pay_success"));
    }

    @Test
    public void failedOrderReachesGameAndLeavesChooserOpen() {
        // A zero charge is rejected and the message goes to the game. Resuming afterwards does not
        // close the chooser, since no WeChat order is pending.
        ActivityController<NativePayActivity> controller = pay(0);
        controller.get().findViewById(R.id.darkhorse_rl_alipay).performClick();
        TestSupport.await(() -> !got.isEmpty());
        assertEquals(Arrays.asList("金额错误"), got);
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());

        // After a reset nobody is logged in, so pay fails with a login-first message.
        TestSupport.resetSdk();
        got.clear();
        UnionSDK.getInstance().pay(game, new PayInfo(), gameCb);
        TestSupport.await(() -> !got.isEmpty());
        assertEquals(Arrays.asList("UnionSDK pay fail,please login first"), got);
    }

    @Test
    public void userCentrePagePaysThroughPayPlatform() throws Exception {
        BaseWebView web = new BaseWebView(game);
        // Takes the JS bridge object the web view registered under INTERFACE_NAME, as a page
        // script would see it.
        UserCenterJsInterface js = (UserCenterJsInterface) shadowOf(web).getJavascriptInterface(UserCenterJsInterface.INTERFACE_NAME);
        // Pay type 33 with the order passed as a JSON string, as the page would pass it.
        js.invokePayTypeByUc(33, "{\"cp_order_id\":\"cp-uc\",\"product_id\":\"gem\",\"product_name\":\"钻石\",\"total_charge\":600}");
        TestSupport.await(() -> orderId() != null);
        server.markPaid(orderId());
        List<Boolean> paid = new ArrayList<>();
        // Queries the order PayManager last placed. The stub marked it paid, so the callback must
        // get true; a failure adds null and fails the equality check.
        PayManager.getInstance().queryOrderPayStatus(game, new UnionCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean isPaid) {
                paid.add(isPaid);
            }

            @Override
            public void onFailure(String msg) {
                paid.add(null);
            }
        });
        TestSupport.await(() -> !paid.isEmpty());
        assertEquals(Arrays.asList(true), paid);
    }
}
