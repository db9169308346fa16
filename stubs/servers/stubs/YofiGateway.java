// Stand-in for the YoFi gateway (sdk.gateway.vendor.example, sdktest.gateway.vendor.example, under
// /sdk/api/v1/): init parameters, the player accounts with their tokens, heartbeat, unread
// service messages, stages, events, role data, server state, billing, and the login and
// user-centre pages. Every POST is checked against the app's sign; calls that carry a token need
// one this gateway issued. Billing answers unpaid unless a test calls setPaid(true).
package stubs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

public final class YofiGateway {
    public static final String PREFIX = "/sdk/api/v1/";
    /** The apps this gateway knows: app id -> app key (the app's YOFI_APP_ID / YOFI_APP_KEY). */
    static final Map<String, String> APP_KEYS = Map.of("2048", "yofi-app-key-2048");
    /** Issued token -> account name; account name -> user id. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, String> USER_IDS = new ConcurrentHashMap<>();
    /** User id -> service messages the player has not read yet. */
    private static final Map<String, List<String>> UNREAD = new ConcurrentHashMap<>();
    private static final List<JSONObject> ORDERS = new ArrayList<>();
    private static volatile boolean paid;
    private static volatile int serverState = 1;

    private YofiGateway() {
    }

    public static void start() throws Exception {
        StubServer.start();
        StubServer.register(PREFIX, YofiGateway::handle, "sdk.gateway.vendor.example", "sdktest.gateway.vendor.example");
    }

    /** Only a test's own call makes billing answer paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public static void setServerState(int state) {
        serverState = state;
    }

    /** A service agent's message that waits for the player until the chat takes it. */
    public static void leaveMessage(String userId, String text) {
        UNREAD.computeIfAbsent(userId, u -> new ArrayList<>()).add(text);
    }

    public static List<String> takeUnread(String userId) {
        List<String> list = UNREAD.remove(userId);
        return list == null ? new ArrayList<>() : list;
    }

    /** The user id of an issued token, or null. */
    public static String userOf(String token) {
        String name = token == null ? null : TOKENS.get(token);
        return name == null ? null : USER_IDS.get(name);
    }

    public static MockResponse handle(StubServer.Hit hit) {
        String path = hit.path.substring(PREFIX.length()).replaceFirst("\\?.*", "");
        if (path.startsWith("page/")) {
            return page(hit, path.substring(5));
        }
        try {
            JSONObject in = new JSONObject(hit.body);
            String key = APP_KEYS.get(in.optString("appId"));
            if (key == null) {
                return answer(404, "unknown app", null);
            }
            if (!sign(in, key).equals(in.optString("sign"))) {
                return answer(403, "sign error", null);
            }
            String token = in.optString("accessToken");
            String userId = userOf(token);
            if (!token.isEmpty() && userId == null) {
                return answer(401, "token invalid", null);
            }
            switch (path) {
                case "init/params":
                    return answer(0, "ok", initParams(hit.host));
                case "account/login":
                    return login(in);
                case "stage/report":
                case "event/record":
                    return answer(0, "ok", new JSONObject());
                case "server/state":
                    return answer(0, "ok", new JSONObject().put("state", serverState));
                default:
                    break;
            }
            if (userId == null) {
                return answer(401, "login first", null);
            }
            switch (path) {
                case "user/heartbeat":
                    return answer(0, "ok", new JSONObject().put("serverTime", System.currentTimeMillis()));
                case "session/query":
                    List<String> unread = UNREAD.get(userId);
                    return answer(0, "ok", new JSONObject().put("unread", unread == null ? 0 : unread.size()));
                case "role/data":
                    return in.optString("roleId").isEmpty() ? answer(400, "roleId missing", null) : answer(0, "ok", new JSONObject());
                case "pay/order":
                    return pay(in);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return answer(500, String.valueOf(e), null);
        }
    }

    private static JSONObject initParams(String host) throws Exception {
        String base = "https://" + host + PREFIX + "page/";
        return new JSONObject()
                .put("socketUrl", "wss://" + host + "/ws/chat")
                .put("wsHeartbeatIntervalSecond", 10)
                .put("heartbeatIntervalSecond", 60)
                .put("isShowGuest", true)
                .put("isShowTaptap", true)
                .put("isShowQQ", true)
                .put("isShowThirdLogin", true)
                .put("isShowFloatButton", true)
                .put("loginWithoutAccount", false)
                .put("wxAppId", "wx2048")
                .put("qqAppId", "102048")
                .put("loginUrl", base + "login")
                .put("userCenterUrl", base + "userCenter")
                .put("tapTapReviewUrl", base + "review");
    }

    /** The login page's own sign-in: a new name makes an account; a token is issued each time. */
    private static MockResponse login(JSONObject in) throws Exception {
        String name = in.optString("name");
        if (name.isEmpty() || in.optString("password").isEmpty()) {
            return answer(400, "name or password missing", null);
        }
        String userId = USER_IDS.computeIfAbsent(name, n -> String.valueOf(10000 + USER_IDS.size()));
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, name);
        return answer(0, "ok", new JSONObject().put("userId", userId).put("uuid", "u" + userId)
                .put("nickname", name).put("accessToken", token));
    }

    private static synchronized MockResponse pay(JSONObject in) throws Exception {
        if (in.optString("cpOrderId").isEmpty() || !(Double.parseDouble(in.optString("amount", "0")) > 0)) {
            return answer(400, "order invalid", null);
        }
        ORDERS.add(in);
        if (!paid) {
            return answer(402, "unpaid", null);
        }
        return answer(0, "ok", new JSONObject().put("orderId", "Y" + ORDERS.size()).put("cpOrderId", in.optString("cpOrderId")));
    }

    private static MockResponse page(StubServer.Hit hit, String name) {
        if (name.equals("userCenter") && userOf(hit.query("accessToken")) == null) {
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>YoFi " + name + "</h1></body></html>");
    }

    private static MockResponse answer(int code, String msg, JSONObject data) {
        try {
            JSONObject out = new JSONObject().put("code", code).put("msg", msg);
            if (data != null) {
                out.put("data", data);
            }
            return StubServer.json(out.toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /** The app's sign: MD5 of key + the sorted (name+value) pairs without sign + key, lower case. */
    static String sign(JSONObject in, String key) throws Exception {
        StringBuilder text = new StringBuilder(key);
        TreeSet<String> names = new TreeSet<>();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        names.remove("sign");
        for (String name : names) {
            text.append(name).append(in.opt(name));
        }
        text.append(key);
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
