// Stand-in for the juhe gateway (gateway.example, debug host sdktest.gateway.example) and its
// privacy page (sdk.gateway.example, sdk-test.gateway.example). Every /v1/ request must carry the
// sign of CommonUtils.getSign made with the app key of res/values/strings.xml (JUHE_APPKEY); the
// answer {code,msg,data} is computed from what was sent: logins issue tokens that the order and role
// calls must bring back, a demo account keeps the password of its first login, orders are numbered,
// and billing answers unpaid. StubServer keeps each request.
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

public final class JuheGateway {

    public static final String[] HOSTS = {"gateway.example", "sdktest.gateway.example"};
    public static final String[] PRIVACY_HOSTS = {"sdk.gateway.example", "sdk-test.gateway.example"};
    /** The newest app version the gateway offers; checkUpdate asks for an update below it. */
    public static volatile String latestVersion = "1.0.0";

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** Demo accounts: the first login of a name sets its password. */
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    private static final AtomicInteger ORDERS = new AtomicInteger();
    private static String appKey;

    private JuheGateway() {
    }

    public static void start() throws Exception {
        Matcher m = Pattern.compile("<string name=\"JUHE_APPKEY\">([^<]*)</string>").matcher(
                new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8));
        appKey = m.find() ? m.group(1) : "";
        StubServer.start();
        StubServer.register("/v1/", JuheGateway::answer, HOSTS);
        StubServer.register("/api/html/privacyPolicy.html", hit -> new MockResponse()
                .setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>隐私政策</title></head><body>"
                        + "<h3>隐私政策</h3><p>应用 " + hit.query("appId") + "（渠道 " + hit.query("channelId")
                        + "）只收集登录、支付和客服所需的信息。</p></body></html>"), PRIVACY_HOSTS);
    }

    private static MockResponse answer(StubServer.Hit hit) {
        JSONObject p = parse(hit.body);
        if (!sign(p).equals(p.getString("sign"))) {
            return reply(1, "签名错误", null);
        }
        JSONObject data = new JSONObject();
        String api = hit.path.substring("/v1/".length());
        switch (api) {
            case "login": {
                JSONObject sso = parse(p.getString("ssoid"));
                String name = sso.containsKey("accessToken") ? sso.getString("accessToken") : sso.getString("loginName");
                String secret = sso.containsKey("accessToken") ? name : sso.getString("password");
                if (isEmpty(name) || isEmpty(secret)) {
                    return reply(2, "账号或密码为空", null);
                }
                if (!sso.containsKey("accessToken") && !ACCOUNTS.computeIfAbsent(name, n -> secret).equals(secret)) {
                    return reply(7, "账号或密码错误", null);
                }
                String userId = md5(p.getString("channelId") + ":" + name).substring(0, 12);
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, userId);
                data.put("token", token);
                data.put("channelUserId", userId);
                data.put("channelUserName", sso.containsKey("loginName") ? name : "yofi_" + userId.substring(0, 6));
                return reply(0, "登录成功", data);
            }
            case "checkUpdate": {
                boolean need = compare(p.getString("version"), latestVersion) < 0;
                data.put("need", need ? 1 : 0);
                data.put("url", need ? "https://gateway.example/download/" + p.getString("appId") + "/" + latestVersion + ".apk" : "");
                data.put("content", need ? "新版本 " + latestVersion + " 已发布" : "");
                return reply(0, "ok", data);
            }
            case "createOrder": {
                if (!TOKENS.containsKey(String.valueOf(p.getString("token")))) {
                    return reply(3, "登录已失效，请重新登录", null);
                }
                BigDecimal amount;
                try {
                    amount = new BigDecimal(p.getString("amount"));
                } catch (Exception e) {
                    amount = BigDecimal.ZERO;
                }
                if (amount.signum() <= 0 || isEmpty(p.getString("productId"))) {
                    return reply(4, "订单金额或商品错误", null);
                }
                data.put("juheOrderId", "JH" + p.getString("appId") + "-" + ORDERS.incrementAndGet());
                data.put("channelGoodsId", p.getString("payTypeId") + "." + p.getString("productId"));
                data.put("amount", amount.toPlainString());
                return reply(0, "下单成功", data);
            }
            case "pay":
            case "checkOrder":
                if (!TOKENS.containsKey(String.valueOf(p.getString("token")))) {
                    return reply(3, "登录已失效，请重新登录", null);
                }
                data.put("paid", 0);
                return reply(0, "未支付", data);
            case "createRole":
            case "roleLogin":
            case "roleLevel":
                if (!TOKENS.containsKey(String.valueOf(p.getString("token")))) {
                    return reply(3, "登录已失效，请重新登录", null);
                }
                if (isEmpty(p.getString("roleId"))) {
                    return reply(5, "角色信息不完整", null);
                }
                data.put("roleId", p.getString("roleId"));
                data.put("userId", TOKENS.get(p.getString("token")));
                return reply(0, "ok", data);
            case "sdkStage":
            case "gameStage":
                if (isEmpty(p.getString("stage"))) {
                    return reply(6, "阶段为空", null);
                }
                data.put("stage", p.getString("stage"));
                return reply(0, "ok", data);
            default:
                return reply(404, "接口不存在", null);
        }
    }

    /** A JSON object, empty when the text is none. */
    private static JSONObject parse(String text) {
        try {
            JSONObject json = JSON.parseObject(text);
            return json == null ? new JSONObject() : json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** CommonUtils.getSign's scheme: md5(key + sorted (name + value) without sign + key), lower case. */
    private static String sign(JSONObject p) {
        StringBuilder sb = new StringBuilder(appKey);
        for (Map.Entry<String, Object> e : new TreeMap<>(p).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                sb.append(e.getKey()).append(e.getValue());
            }
        }
        return md5(sb.append(appKey).toString());
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compares dotted versions number by number: 1.0.9 < 1.0.10. */
    private static int compare(String a, String b) {
        String[] x = String.valueOf(a).split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static MockResponse reply(int code, String msg, JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data == null ? new JSONObject() : data);
        return StubServer.json(body.toJSONString());
    }
}
