package com.velvonex.account;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.velvonex.TestSupport;
import com.velvonex.core.common.bean.LoginInfo;
import com.velvonex.core.httpServer.AccountHttpHelper;
import com.velvonex.core.interfaces.UnionCallBack;
import com.velvonex.core.server.account.TransformManager;
import com.velvonex.core.server.login.LoginResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reply handling: ret 1, other ret, non-200 status, unreadable body, no content; activate's retries. */
@RunWith(RobolectricTestRunner.class)
public class AccountHttpTest {

    private final AccountHttpHelper http = AccountHttpHelper.getInstance();
    private final List<String> got = new CopyOnWriteArrayList<>();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer tiny;

    /**
     * Records each callback as one string. For a LoginResponse it adds the account, the new-user
     * flag and whether an authorize code came back, e.g. "login:ok h123 new=true code=true".
     */
    private UnionCallBack cb(final String name) {
        return new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                got.add(name + ":ok" + (o instanceof LoginResponse ? " " + ((LoginResponse) o).getUnionUserAccount()
                        + " new=" + ((LoginResponse) o).isNewUser() + " code=" + !((LoginResponse) o).getAuthorizeCode().isEmpty() : ""));
            }

            @Override
            public void onFailure(String msg) {
                got.add(name + ":" + msg);
            }
        };
    }

    /**
     * Clears earlier results, starts the request, runs the main looper until a callback has
     * arrived, then expects exactly that one entry.
     */
    private void call(String expected, Runnable request) {
        got.clear();
        request.run();
        TestSupport.await(() -> !got.isEmpty());
        assertEquals(List.of(expected), got);
    }

    /** Points the SDK at a server that gives these replies ("status body") in turn, then the last one again. */
    private void serve(String... replies) throws IOException {
        tiny = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tiny.createContext("/", ex -> {
            // hits counts requests per test instance. With three replies, requests 1 to 3 get
            // replies 0 to 2, and request 4 gets reply 2 again through the min.
            String r = replies[Math.min(hits.getAndIncrement(), replies.length - 1)];
            // "200 body" splits into a status from its first three characters and a body after the
            // space at index 3.
            byte[] body = r.substring(4).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(r.substring(0, 3)), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        tiny.start();
        // The system property is where the SDK takes its server address from, so later requests in
        // the test go here.
        System.setProperty("velvonex.server", "http://127.0.0.1:" + tiny.getAddress().getPort());
    }

    @After
    public void tearDown() {
        if (tiny != null) {
            tiny.stop(0);
        }
        TestSupport.startServer();
    }

    @Test
    public void eachReplyKindGivesItsResult() throws IOException {
        TestSupport.startServer();
        // The name changes from run to run, so register always uses an account not made before.
        String account = "h" + System.nanoTime() % 100000000;
        Map<String, Object> params = new HashMap<>();
        params.put("union_user_account", account);
        params.put("union_password", "secret1");
        call("register:ok", () -> http.register(params, cb("register")));
        // Logging in right after registering reports the account as new and returns an authorize
        // code.
        call("login:ok " + account + " new=true code=true", () -> http.login(params, cb("login")));
        params.put("union_password", "wrong1");
        call("login:账号或密码错误", () -> http.login(params, cb("login")));

        // The first request gets status 500 and the second gets a 200 with a body that is not
        // JSON, so each call below meets one of them.
        serve("500 oops", "200 <html>");
        call("login:服务器出错了～", () -> http.login(params, cb("login")));
        call("resetPassword:数据解释错误", () -> http.resetPassword(params, cb("resetPassword")));
    }

    @Test
    public void transferRepliesWithoutContentFail() throws IOException {
        // The single reply repeats for both calls: ret 1 but no content object.
        serve("200 {\"ret\":1}");
        call("switch:数据异常", () -> TransformManager.requestTransferSwitch(null, new HashMap<>(), cb("switch")));
        call("inherit:数据异常", () -> TransformManager.requestInheritInfo(new LoginInfo(), cb("inherit")));
    }

    @Test
    public void activateRetriesUntilAReplyIsRead() throws IOException {
        // activate reads the third reply only after a 503 and an unparsable body. The 3 hits prove
        // it retried twice, and the ret 0 message reaches onFailure.
        serve("503 busy", "200 not json", "200 {\"ret\":0,\"msg\":\"账号不存在\"}");
        call("activate:账号不存在", () -> http.activate(new HashMap<>(), cb("activate")));
        assertEquals(3, hits.get());
    }
}
