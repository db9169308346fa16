/*
 * Sends every request to the server through one shared OkHttp client. Each public method packs its
 * arguments into a JSONObject with params, roleParams or stageParams. post then adds the
 * signature, picks the debug or release base address from ConfigManager and enqueues the call.
 * Answers arrive on an OkHttp thread and reach the WebAPICallback through mainHandler on the main
 * thread. Role and stage reports pass no callback, so their answers are dropped and their failures
 * only logged. The signature covers the fields present when post runs, so every field must be put
 * before then.
 */
package com.norretia.juhesdk.middle.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.utils.CommonUtils;
import com.norretia.juhesdk.web.WebAPICallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 聚合服务器接口。每个请求把参数作为JSON POST到 服务器地址 + 版本 + "/" + 接口名，
 * 并带上 CommonUtils.getSign 算出的签名；应答为 {code,msg,data}，回调在主线程。
 */
public class WebAPI {
    /**
     * Shared by all requests so connections are reused; connecting and reading each time out after
     * 15 seconds, which ends in onFailure with NETWORK_ERROR.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper so every callback runs on the UI thread, whichever OkHttp thread
     * got the answer.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void login(int juheAppId, int juheChannel, String ssoid, Integer authType, Integer deviceFlag, WebAPICallback callback) {
        // 值为null的字段不发送
        post("login", params("appId", juheAppId, "channelId", juheChannel, "ssoid", ssoid,
                "authType", authType, "deviceFlag", deviceFlag), callback);
    }

    public static void checkUpdate(int juheAppId, int juheChannel, String version, WebAPICallback callback) {
        post("checkUpdate", params("appId", juheAppId, "channelId", juheChannel, "version", version), callback);
    }

    /**
     * For an amount of 6 the text sent and signed is "6.0", because String.valueOf keeps the
     * decimal of a double.
     */
    public static void pay(String token, int juheAppId, double amount, String goodsDesc, int payTypeId, WebAPICallback callback) {
        // 金额以字符串发送，签名两端的写法才一致
        post("pay", params("token", token, "appId", juheAppId, "amount", String.valueOf(amount),
                "goodsDesc", goodsDesc, "payTypeId", payTypeId), callback);
    }

    /**
     * payInfo must not be null; its amount is sent as the exact text the game set, unlike pay,
     * which converts a double.
     */
    public static void createOrder(String platformOrderId, PayInfo payInfo, int juheAppId, int payTypeId, String token, WebAPICallback callback) {
        post("createOrder", params("platformOrderId", platformOrderId, "cpOrderId", payInfo.getCpOrderId(),
                "amount", payInfo.getAmount(), "productId", payInfo.getProductId(), "productName", payInfo.getProductName(),
                "serverId", payInfo.getServerId(), "serverName", payInfo.getServerName(), "roleId", payInfo.getRoleId(),
                "roleName", payInfo.getRoleName(), "roleLevel", payInfo.getRoleLevel(), "extraParam", payInfo.getExtraParam(),
                "appId", juheAppId, "payTypeId", payTypeId, "token", token), callback);
    }

    public static void checkOrder(int juheAppId, int payTypeId, String token, WebAPICallback callback) {
        post("checkOrder", params("appId", juheAppId, "payTypeId", payTypeId, "token", token), callback);
    }

    /**
     * Callers should note that createRole takes juheChannel before deviceId, while roleLogin and
     * roleLevel take deviceId first.
     */
    public static void createRole(String token, int juheAppId, GameData gameData, int juheChannel, String deviceId) {
        post("createRole", roleParams(token, juheAppId, gameData, deviceId, juheChannel), null);
    }

    public static void roleLogin(String token, int juheAppId, GameData gameData, String deviceId, int juheChannel) {
        post("roleLogin", roleParams(token, juheAppId, gameData, deviceId, juheChannel), null);
    }

    public static void roleLevel(String token, int juheAppId, GameData gameData, String deviceId, int juheChannel) {
        post("roleLevel", roleParams(token, juheAppId, gameData, deviceId, juheChannel), null);
    }

    /**
     * stage + "" turns the number into text, so sdkStage and gameStage send the stage field in the
     * same string form.
     */
    public static void sdkStage(int stage, String versionName, String versionCode, String packageName, String deviceId, int juheChannel, int juheAppId) {
        post("sdkStage", stageParams(stage + "", versionName, versionCode, packageName, deviceId, juheChannel, juheAppId), null);
    }

    public static void gameStage(String stage, String versionName, String versionCode, String packageName, String deviceId, int juheChannel, int juheAppId) {
        post("gameStage", stageParams(stage, versionName, versionCode, packageName, deviceId, juheChannel, juheAppId), null);
    }

    /**
     * gameData must not be null; its int and long fields are always sent, as 0 when unset, while
     * null strings drop out.
     */
    private static JSONObject roleParams(String token, int juheAppId, GameData gameData, String deviceId, int juheChannel) {
        return params("token", token, "appId", juheAppId, "channelId", juheChannel, "deviceId", deviceId,
                "roleId", gameData.getRoleId(), "roleName", gameData.getRoleName(), "roleLevel", gameData.getRoleLevel(),
                "roleCreateTime", gameData.getRoleCreateTime(), "serverId", gameData.getServerId(),
                "serverName", gameData.getServerName(), "battlePoint", gameData.getBattlePoint(), "vipLevel", gameData.getVipLevel());
    }

    private static JSONObject stageParams(String stage, String versionName, String versionCode, String packageName, String deviceId, int juheChannel, int juheAppId) {
        return params("stage", stage, "versionName", versionName, "versionCode", versionCode, "packageName", packageName,
                "deviceId", deviceId, "channelId", juheChannel, "appId", juheAppId);
    }

    /**
     * 按 名称, 值, 名称, 值 ... 组成请求参数
     */
    private static JSONObject params(Object... namesAndValues) {
        JSONObject params = new JSONObject();
        try {
            // Arguments must come in name, value pairs with String names; with an odd count the
            // read of index i + 1 throws ArrayIndexOutOfBoundsException, which the catch below
            // does not handle.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                params.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A rejected value, such as a NaN double, ends the loop; the pairs put before it stay
            // in the object.
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 签名后发送；callback 为 null 时只发送不处理应答
     */
    private static void post(String api, JSONObject params, final WebAPICallback callback) {
        // With debug on in ConfigManager the debug base is used; the address is base, then
        // VERSION, then "/" and the api name, e.g. base + VERSION + "/login".
        String url = (ConfigManager.instance().getIsDebug() ? Constants.DEBUG_SERVER_URL : Constants.SERVER_URL)
                + Constants.VERSION + "/" + api;
        try {
            // The sign is computed over the fields put so far and only then added under SIGN_NAME,
            // so it is not part of its own input.
            params.put(Constants.SIGN_NAME, CommonUtils.instance().getSign(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the full address and body, sign included, at debug level.
        Log.d(Constants.TAG, url + " " + params);
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(params.toString(), MediaType.get("application/json; charset=utf-8")))
                .build();
        // enqueue returns at once; exactly one of onFailure or onResponse runs later on an OkHttp
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Timeouts, refused connections and other I/O errors all map to NETWORK_ERROR,
                // with the exception text as the message.
                fail(callback, JUHE_RESULT.NETWORK_ERROR.code, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so it is consumed and closed in both
                // cases.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    // A non-2xx status passes the HTTP code itself, e.g. 500 with "http 500", not
                    // a JUHE_RESULT code.
                    fail(callback, response.code(), "http " + response.code());
                    return;
                }
                try {
                    // Any valid JSON object counts as success here; the server's own code and msg
                    // fields are left for the callback to check.
                    final JSONObject json = new JSONObject(body);
                    // Parsing happens even without a callback, so a body that is not JSON is still
                    // logged through fail.
                    if (callback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(json);
                            }
                        });
                    }
                } catch (JSONException e) {
                    fail(callback, JUHE_RESULT.JSON_EXCEPTION.code, JUHE_RESULT.JSON_EXCEPTION.msg);
                }
            }
        });
    }

    /**
     * Always logs, then posts onFailure to the main thread only when a callback was given.
     */
    private static void fail(final WebAPICallback callback, final int code, final String msg) {
        Log.d(Constants.TAG, "request failed " + code + " " + msg);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(code, msg);
                }
            });
        }
    }
}
