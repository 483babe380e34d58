// Stand-in for the SDK's servers (sign-in, billing, user centre, analytics), not the real service.
// One JDK HttpServer on 127.0.0.1 answers the paths of all three hosts from in-memory state:
// accounts it registered, tokens it issued, SMS and captcha codes it drew (printed to its log),
// transfer records, unpaid orders and the uploads it received. The signature check always refuses.
package com.velvonex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvonex.core.utils.EncryptUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class SdkServerStub {

    private static class Account {
        volatile String password;
        volatile String phone = "";
        volatile boolean loggedIn;

        Account(String password) {
            this.password = password;
        }
    }

    private static class Order {
        final Map<String, String> params;
        volatile boolean paid;

        Order(Map<String, String> params) {
            this.params = params;
        }
    }

    private static class OldApp {
        final String uid, account, password;
        volatile boolean transferred;

        OldApp(String uid, String account, String password) {
            this.uid = uid;
            this.account = account;
            this.password = password;
        }
    }

    private static final Pattern JSON_OBJECT = Pattern.compile("\\{[^{}]*\\}");
    // 7-segment masks for 0-9, bits a b c d e f g from the low end
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final Random random = new SecureRandom();
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> reserved = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> virtualCodes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> registerTimes = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> loginTimes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, OldApp>> oldApps = new ConcurrentHashMap<>();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, String> notices = new ConcurrentHashMap<>();
    private final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger recorded = new AtomicInteger();

    private HttpServer server;
    private ExecutorService executor;

    static {
        System.getProperties().putIfAbsent("java.awt.headless", "true");
    }

    public static SdkServerStub start(int port) {
        SdkServerStub stub = new SdkServerStub();
        try {
            stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        stub.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SdkServerStub");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        log("listening on " + stub.baseUrl());
        return stub;
    }

    public static void main(String[] args) {
        SdkServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8731);
        System.out.println(stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    public String lastCaptchaCode(String key) {
        return captchas.get(key);
    }

    /** The game's notice as its operators publish it; "" takes it down. */
    public void setNotice(String appId, String notice) {
        notices.put(appId, notice);
    }

    /** The only way an order becomes paid; false when the order is unknown. */
    public boolean markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return false;
        }
        order.paid = true;
        return true;
    }

    /** Analytics uploads in arrival order: the request params plus "path" (deviceAppInfo, roleInfo or event). */
    public List<Map<String, String>> events() {
        return Collections.unmodifiableList(events);
    }

    /** An account of an old app that may be transferred; the account is registered here too. */
    public void addOldApp(String oldAppId, String uid, String account, String password) {
        oldApps.computeIfAbsent(oldAppId, k -> new ConcurrentHashMap<>()).put(uid, new OldApp(uid, account, password));
        accounts.putIfAbsent(account, new Account(password));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if (type == null || !type.contains("json")) {
                p.putAll(parseForm(body));
            }
            Map<String, String> shown = new LinkedHashMap<>(p);
            shown.replaceAll((k, v) -> k.contains("password") ? "***" : v);
            log(ex.getRequestMethod() + " " + path + " " + shown + (p.isEmpty() && !body.isEmpty() ? " " + body : ""));
            if ("/v1/OauthNew/createCaptcha".equals(path) && !p.getOrDefault("captcha_key", "").isEmpty()) {
                send(ex, 200, "image/png", captcha(p.get("captcha_key")));
                return;
            }
            if (path.startsWith("/page/")) {
                String html = "<html><body><h3>" + path.substring(6) + "</h3><p>stand-in page " + esc(p.toString()) + "</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String reply = route(path, p, body, ex.getRemoteAddress().getAddress().getHostAddress());
            if (reply == null) {
                send(ex, 404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** @return the JSON reply, or null for an unknown path */
    private String route(String path, Map<String, String> p, String body, String remote) {
        String device = p.getOrDefault("device_id", "").isEmpty() ? remote : p.get("device_id");
        switch (path) {
            case "/v1/randomAccountPw": {
                String account;
                do {
                    account = "vx" + (10000000 + random.nextInt(90000000));
                } while (accounts.containsKey(account) || reserved.containsKey(account));
                String password = randomString("abcdefghjkmnpqrstuvwxyz23456789", 8);
                reserved.put(account, password);
                return ok(map("union_user_account", account, "union_password_str", password));
            }
            case "/v1/register": {
                String account = p.getOrDefault("union_user_account", "");
                String password = p.getOrDefault("union_password", "");
                if (!account.matches("[A-Za-z0-9_]{4,20}")) {
                    return fail("账号需为4-20位字母、数字或下划线");
                }
                if (password.length() < 6 || password.length() > 20) {
                    return fail("密码需为6-20位");
                }
                if (accounts.putIfAbsent(account, new Account(password)) != null) {
                    return fail("账号已存在");
                }
                reserved.remove(account);
                count(registerTimes, device);
                return ok(null);
            }
            case "/v1/authorize": {
                String account = p.getOrDefault("union_user_account", "");
                if (account.isEmpty()) {
                    return fail("缺少参数 union_user_account");
                }
                Account a = authorized(account, p.get("auto_token"));
                if (a == null) {
                    a = accounts.get(account);
                    if (a == null || !a.password.equals(p.get("union_password"))) {
                        return fail("账号或密码错误");
                    }
                }
                boolean newUser;
                synchronized (a) {
                    newUser = !a.loggedIn;
                    a.loggedIn = true;
                }
                String code = newToken(account);
                count(loginTimes, device);
                return ok(map("authorize_code", code, "is_new_user", newUser));
            }
            case "/v1/notice": {
                String appId = p.getOrDefault("app_id", "");
                return appId.isEmpty() ? fail("缺少参数 app_id") : ok(map("notice", notices.getOrDefault(appId, "")));
            }
            case "/v1/oauth/accessToken": { // the game's server trades the authorize code for the user
                String account = tokens.get(p.getOrDefault("authorize_code", ""));
                if (account == null) {
                    return fail("授权码无效");
                }
                return ok(map("union_user_id", account, "access_token", newToken(account)));
            }
            case "/v1/checkTelBind": {
                Account a = authorized(p.getOrDefault("union_user_account", ""), p.get("auto_token"));
                if (a == null) {
                    return fail("登录已失效，请重新登录");
                }
                return ok(map("is_bind", a.phone.isEmpty() ? 0 : 1));
            }
            case "/v1/verifyCode": {
                String phone = p.getOrDefault("phone", "");
                if (!phone.matches("1\\d{10}")) {
                    return fail("请输入正确的手机号");
                }
                String code = randomString("0123456789", 6);
                smsCodes.put(phone, code);
                log("SMS to " + phone + " (sms_type " + p.get("sms_type") + "): code " + code);
                return ok(null);
            }
            case "/v1/": // checkSMSCode
                return smsMatches(p) ? ok(null) : fail("验证码错误");
            case "/v1/bindTel": {
                String phone = p.getOrDefault("phone", "");
                Account a = authorized(p.getOrDefault("union_user_account", ""), p.get("auto_token"));
                if (a == null) {
                    return fail("登录已失效，请重新登录");
                }
                if (!smsMatches(p)) {
                    return fail("验证码错误");
                }
                if (findByPhone(phone) != null && !phone.equals(a.phone)) {
                    return fail("该手机号已绑定其他账号");
                }
                smsCodes.remove(phone);
                a.phone = phone;
                return ok(null);
            }
            case "/v1/resetPassword": {
                Account a = accounts.get(p.getOrDefault("union_user_account", ""));
                if (a == null || !a.password.equals(p.get("union_password"))) {
                    return fail("账号或密码错误");
                }
                return setPassword(a, p.getOrDefault("new_password", ""));
            }
            case "/v1/forgetPassword": {
                Account a = findByPhone(p.getOrDefault("phone", ""));
                if (a == null) {
                    return fail("该手机号未绑定账号");
                }
                if (!smsMatches(p)) {
                    return fail("验证码错误");
                }
                smsCodes.remove(p.get("phone"));
                return setPassword(a, p.getOrDefault("new_password", ""));
            }
            case "/v1/shareInfo": {
                String uid = p.getOrDefault("share_user_id", "");
                if (uid.isEmpty() || p.getOrDefault("share_time", "").isEmpty()) {
                    return fail("缺少参数 share_user_id/share_time");
                }
                String id = String.valueOf(counter.incrementAndGet());
                return ok(map("id", id, "game_name", "示例游戏", "content", "玩家" + uid + "邀请你一起玩",
                        "share_url", baseUrl() + "/page/share"));
            }
            case "/abtest": {
                if (p.isEmpty()) {
                    return fail("缺少参数");
                }
                return ok((new TreeMap<>(p).toString().hashCode() & 0x7fffffff) % 2);
            }
            case "/v1/activeAccept": {
                String account = p.getOrDefault("union_user_account", "");
                if (!accounts.containsKey(account)) {
                    return fail("账号不存在");
                }
                return record("activeAccept", p);
            }
            case "/v1/VipPay/recordVelvonexParams": {
                if (!orders.containsKey(p.getOrDefault("order_id", ""))) {
                    return fail("订单不存在");
                }
                return record("VipPay", p);
            }
            case "/v1/OauthNew/ysdkAppIds": {
                List<Object> ids = new ArrayList<>();
                for (Map.Entry<String, Map<String, OldApp>> e : oldApps.entrySet()) {
                    if (e.getValue().values().stream().anyMatch(o -> !o.transferred)) {
                        ids.add(e.getKey());
                    }
                }
                return ok(map("old_app_id", ids));
            }
            case "/v1/OauthNew/sdkTransferSwitch": {
                String best = null;
                Matcher m = JSON_OBJECT.matcher(body);
                while (m.find()) {
                    String appId = jsonField(m.group(), "app_id");
                    OldApp o = oldApp(appId, jsonField(m.group(), "user_id"));
                    if (o != null && !o.transferred && (best == null || compareIds(appId, best) > 0)) {
                        best = appId;
                    }
                }
                return best == null ? fail("无需迁移") : ok(map("app_id", best));
            }
            case "/v1/OauthNew/ysdkTransferRecord": {
                OldApp o = oldApp(p.get("old_app_id"), p.get("user_id"));
                if (o == null) {
                    return fail("没有迁移记录");
                }
                return ok(map("user_account", aes(o.account), "user_password", aes(o.password)));
            }
            case "/v1/OauthNew/transferOperationRecord": {
                OldApp o = oldApp(p.get("old_app_id"), p.get("user_id"));
                if (o == null) {
                    return fail("没有迁移记录");
                }
                o.transferred = true;
                return record("transferOperationRecord", p);
            }
            case "/v1/OauthNew/virtualCode": { // per device: device_id when sent, else the caller's address
                String code = virtualCodes.computeIfAbsent(device, k -> "V" + randomString("0123456789abcdef", 16));
                return ok(map("virtual_code", code, "register_times", seen(registerTimes, device),
                        "login_times", seen(loginTimes, device)));
            }
            case "/v1/OauthNew/createCaptcha":
                return fail("缺少参数 captcha_key");
            case "/v1/OauthNew/verifyCaptcha": {
                String key = p.getOrDefault("captcha_key", "");
                String code = captchas.get(key);
                if (code == null || !code.equalsIgnoreCase(p.getOrDefault("captcha_code", "").trim())) {
                    return fail("验证码错误");
                }
                captchas.remove(key);
                return ok(null);
            }
            case "/v1/OauthNew/verifySign":
                log("signature check refused for " + p.get("package_name"));
                return fail("签名校验失败");
            case "/v1/analysis/deviceAppInfo":
                return upload("deviceAppInfo", p, "access_token");
            case "/v1/analysis/roleInfo":
                return upload("roleInfo", p, "union_user_id", "access_token", "type");
            case "/v1/analysis/event":
                return upload("event", p, "event", "app_id");
            case "/v1/pay/createOrder": {
                if (authorized(p.getOrDefault("union_user_id", ""), p.get("access_token")) == null) {
                    return fail("请先登录");
                }
                int charge = toInt(p.get("total_charge"));
                if (charge <= 0) {
                    return fail("金额错误");
                }
                if (!"1".equals(p.get("pay_type")) && !"33".equals(p.get("pay_type"))) {
                    return fail("不支持的支付方式");
                }
                String orderId = "VX" + System.currentTimeMillis() + counter.incrementAndGet();
                orders.put(orderId, new Order(p));
                String payData = "order_id=" + orderId + "&total_charge=" + charge + "&product_name="
                        + p.getOrDefault("product_name", "") + "&pay_type=" + p.get("pay_type");
                return ok(map("order_id", orderId, "pay_data", payData));
            }
            case "/v1/pay/orderStatus": {
                String orderId = p.getOrDefault("order_id", "");
                Order order = orders.get(orderId);
                if (order == null) {
                    return fail("订单不存在");
                }
                return ok(map("order_id", orderId, "paid", order.paid));
            }
            case "/v1/userCenter/getFloatingTabInfo": {
                String uid = p.getOrDefault("union_user_id", "");
                if (uid.isEmpty() || p.getOrDefault("access_token", "").isEmpty()) {
                    return fail("请先登录");
                }
                Account a = accounts.get(uid);
                String query = "?union_user_id=" + uid + "&app_id=" + p.getOrDefault("app_id", "");
                List<Object> tabs = new ArrayList<>();
                // -1 keeps the red point on the account tab until a phone is bound
                tabs.add(tab("账号", "account", query, a != null && !a.phone.isEmpty() ? 1 : -1));
                tabs.add(tab("礼包", "gift", query, 1));
                tabs.add(tab("客服", "service", query, 1));
                return ok(tabs);
            }
            default:
                return null;
        }
    }

    private Map<String, Object> tab(String text, String name, String query, int point) {
        return map("text", text, "url", baseUrl() + "/page/" + name + query, "image_name", "usercenter_button_" + name,
                "event", "sdk_user_" + name, "tab_point", point);
    }

    /** The account when token is an auto token or authorize code issued to it, else null. */
    private Account authorized(String account, String token) {
        return token != null && account.equals(tokens.get(token)) ? accounts.get(account) : null;
    }

    private String newToken(String account) {
        String token = randomString("0123456789abcdef", 32);
        tokens.put(token, account);
        return token;
    }

    private Account findByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (!phone.isEmpty() && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    private boolean smsMatches(Map<String, String> p) {
        String code = smsCodes.get(p.getOrDefault("phone", ""));
        return code != null && code.equals(p.get("code"));
    }

    private String setPassword(Account a, String password) {
        if (password.length() < 6 || password.length() > 20) {
            return fail("密码需为6-20位");
        }
        a.password = password;
        return ok(null);
    }

    private OldApp oldApp(String appId, String uid) {
        Map<String, OldApp> users = appId == null ? null : oldApps.get(appId);
        return users == null || uid == null ? null : users.get(uid);
    }

    private static int compareIds(String a, String b) {
        return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
    }

    private String record(String what, Map<String, String> p) {
        log("recorded " + what + " #" + recorded.incrementAndGet() + " " + p);
        return ok(null);
    }

    private String upload(String what, Map<String, String> p, String... required) {
        for (String key : required) {
            if (p.getOrDefault(key, "").isEmpty()) {
                return fail("缺少参数 " + key);
            }
        }
        Map<String, String> e = new LinkedHashMap<>(p);
        e.put("path", what);
        events.add(e);
        return ok(null);
    }

    private static void count(Map<String, AtomicInteger> counts, String device) {
        counts.computeIfAbsent(device, k -> new AtomicInteger()).incrementAndGet();
    }

    private static int seen(Map<String, AtomicInteger> counts, String device) {
        AtomicInteger n = counts.get(device);
        return n == null ? 0 : n.get();
    }

    /** Draws the code as 7-segment digits with some noise and keeps it under key. */
    private byte[] captcha(String key) throws IOException {
        String code = randomString("0123456789", 4);
        captchas.put(key, code);
        log("captcha " + key + ": " + code);
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(240, 240, 235));
        g.fillRect(0, 0, 120, 48);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(120), random.nextInt(48), random.nextInt(120), random.nextInt(48));
        }
        g.setColor(new Color(30, 40, 90));
        for (int i = 0; i < code.length(); i++) {
            int x = 10 + i * 27, y = 6 + random.nextInt(5), w = 16, h = 16, t = 3;
            int s = SEGMENTS[code.charAt(i) - '0'];
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h}, {x + w - t, y + h, t, h}, {x, y + 2 * h - t, w, t},
                    {x, y + h, t, h}, {x, y, t, h}, {x, y + h - 1, w, t}};
            for (int b = 0; b < 7; b++) {
                if ((s >> b & 1) != 0) {
                    g.fillRect(rects[b][0], rects[b][1], rects[b][2], rects[b][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String aes(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EncryptUtil.AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomString(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- HTTP and JSON plumbing ----

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The value of a flat field in a JSON object text, quoted or not; null when absent. */
    private static String jsonField(String object, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(object);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2).replace("\\/", "/").replace("\\\"", "\"") : m.group(1);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String ok(Object content) {
        return json(map("ret", 1, "msg", "success", "content", content == null ? map() : content));
    }

    private static String fail(String msg) {
        return json(map("ret", 0, "msg", msg, "content", map()));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) v) {
                sb.append(sb.length() > 1 ? "," : "").append(json(o));
            }
            return sb.append(']').toString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String msg) {
        System.out.println("[SdkServerStub] " + msg);
    }
}
