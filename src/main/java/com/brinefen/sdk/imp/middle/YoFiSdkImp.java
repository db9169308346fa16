/*
 * Keeps all SDK state in one lazily made instance: app config from resources and meta-data, the
 * init parameters from the gateway, session fields set by the login flow, and the float button.
 * init must succeed first, since the URLs, client app ids, display flags and heartbeat interval
 * all come from initParams. Every gateway call goes through post, which adds appId, timestamp and
 * sign, sends the JSON with OkHttp and hands the reply to answer, which calls back on the main
 * thread. Later screens start from mainActivity, which init, login and onResume replace.
 */
package com.brinefen.sdk.imp.middle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.activity.YouFeiWebViewActivity;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.widget.FloatButton;
import com.brinefen.sdk.widget.SplashView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Core of the YoFi SDK behind the YoFiSDK facade: the config, the init parameters and the session
 * the gateway hands out, and the requests that report to it. Answers come back on the main thread.
 */
public class YoFiSdkImp {
    public static final String SDK_VERSION = "2.1.5";
    public static final int FUNCTION_CHAT = 3;
    private static final String SERVER_URL = "https://sdk.gateway.vendor.example/sdk/api/v1/";
    private static final String DEBUG_SERVER_URL = "https://sdktest.gateway.vendor.example/sdk/api/v1/";

    /**
     * Made on the first instance() call and never cleared, so its state lasts for the life of the
     * process.
     */
    private static YoFiSdkImp ins;

    /**
     * Both clients are created in init's success branch from wxAppId and qqAppId; they are null
     * before that, or after a failed init.
     */
    public IWXAPI wxApi;
    public Tencent mTencent;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Main-looper handler: answer posts every callback here, and the heartbeat reschedules itself
     * on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by init, login and onResume; screens, preferences and the device id are all reached
     * through it.
     */
    private Activity mainActivity;
    private OnLoginCallback loginCallback;
    private final IFlashCallback bindCallBack = new IFlashCallback() {
        @Override
        public void onSuccess(String msg) {
        }

        @Override
        public void onFailed(int errorCode) {
        }
    };
    private FloatButton floatButton;

    /**
     * Read from string resources in init; getString turns a missing resource into an empty value
     * instead of an exception.
     */
    private String appId = "";
    private String appKey = "";
    private String appChannel = "";
    private boolean isDebug;

    /**
     * Replaced only by a successful getInitParams; until then every opt read gets its default:
     * false, empty text, or the fallback given.
     */
    private JSONObject initParams = new JSONObject();

    /**
     * Session fields written by the login flow through the setters; accessToken goes out with pay,
     * role data and every tokenParams report.
     */
    private String userId = "";
    private String uuid = "";
    private String accessToken = "";
    private String nickname = "";
    /**
     * true until setLoginOut(false); while it is true, a heartbeat run returns without posting or
     * rescheduling.
     */
    private boolean loginOut = true;

    public static YoFiSdkImp instance() {
        if (ins == null) {
            ins = new YoFiSdkImp();
        }
        return ins;
    }

    /**
     * Shows the splash while the YoFi config is read and the init parameters are fetched.
     */
    public void init(final Activity activity, boolean isPortrait, final IFlashCallback callback) {
        mainActivity = activity;
        final SplashView splashView = new SplashView(activity, !isPortrait);
        // -1 for width and height is MATCH_PARENT, so the splash covers the game's content until
        // the init request answers.
        activity.addContentView(splashView, new ViewGroup.LayoutParams(-1, -1));
        appId = getString(activity, "YOFI_APP_ID");
        appKey = getString(activity, "YOFI_APP_KEY");
        appChannel = getString(activity, "yofi_game_channel");
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, so a missing flag counts as false;
            // true switches post to DEBUG_SERVER_URL.
            isDebug = appInfo.metaData != null && appInfo.metaData.getBoolean("YOFI_IS_DEBUG");
        } catch (PackageManager.NameNotFoundException e) {
            isDebug = false;
        }
        // Both branches remove the splash before calling back, so it never outlives the request;
        // the client objects are made only on success.
        getInitParams(new IFlashCallback() {
            @Override
            public void onSuccess(String msg) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
                wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), initParams.optString("wxAppId"), false);
                wxApi.registerApp(initParams.optString("wxAppId"));
                mTencent = Tencent.createInstance(initParams.optString("qqAppId"), activity.getApplicationContext());
                callback.onSuccess(msg);
            }

            @Override
            public void onFailed(int errorCode) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
                callback.onFailed(errorCode);
            }
        });
    }

    private static String getString(Context context, String name) {
        try {
            // getIdentifier gives 0 for an unknown name and getString then throws, which the catch
            // turns into an empty result.
            return context.getResources().getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }

    public void getInitParams(final IFlashCallback callback) {
        post("init/params", new JSONObject(), new IFlashCallback() {
            @Override
            public void onSuccess(String msg) {
                try {
                    // initParams changes only when data parses as a JSON object; otherwise the
                    // callback gets -1 and the old params stay.
                    initParams = new JSONObject(msg);
                    callback.onSuccess(msg);
                } catch (JSONException e) {
                    callback.onFailed(-1);
                }
            }

            @Override
            public void onFailed(int errorCode) {
                callback.onFailed(errorCode);
            }
        });
    }

    /**
     * Opens the login page; isLoginOut tells it whether the player logged out last time.
     */
    public void login(Activity activity, OnLoginCallback callback) {
        mainActivity = activity;
        loginCallback = callback;
        // isLoginOut comes from the "logout" preference, which reads false before any logout and
        // which logout sets to true.
        openWebView(initParams.optString("loginUrl"), activity.getSharedPreferences("YoFiSdk", 0).getBoolean("logout", false));
    }

    public void logout() {
        // commit writes synchronously, so the flag is stored before onLogoutSuccess runs.
        mainActivity.getSharedPreferences("YoFiSdk", 0).edit().putBoolean("logout", true).commit();
        hideFloat();
        setLoginOut(true);
        UserManager.instance().clearSession();
        loginCallback.onLogoutSuccess("");
    }

    public void showUserCenter() {
        // The current accessToken is appended as a query parameter; isLoginOut is always false
        // here.
        openWebView(initParams.optString("userCenterUrl") + "?accessToken=" + accessToken, false);
    }

    private void openWebView(String url, boolean isLoginOut) {
        // Started from mainActivity, so init, login or onResume must have run first.
        Intent intent = new Intent(mainActivity, YouFeiWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isLoginOut", isLoginOut);
        mainActivity.startActivity(intent);
    }

    /**
     * Opens the customer-service chat for a role.
     */
    public void showContact(String roleId, String roleName, String serverId, String serverName) {
        Intent intent = new Intent(mainActivity, VerticalContainerActivity.class);
        Bundle bundle = new Bundle();
        // FUNCTION_CHAT (3) reaches VerticalContainerActivity's default branch, the chat view,
        // which gets this whole bundle.
        bundle.putInt("FUNCTION_CODE", FUNCTION_CHAT);
        bundle.putString("roleId", roleId);
        bundle.putString("roleName", roleName);
        bundle.putString("serverId", serverId);
        bundle.putString("serverName", serverName);
        intent.putExtras(bundle);
        mainActivity.startActivity(intent);
    }

    /**
     * FUNCTION_CODE 4 shows the float button, which opens the user centre.
     */
    public void execute(Activity activity, Intent intent, IFlashCallback callback) {
        // A missing code reads as 0; any code but 4 fails at once with -1 and leaves the float
        // button alone.
        if (intent.getIntExtra("FUNCTION_CODE", 0) != 4) {
            callback.onFailed(-1);
            return;
        }
        // Any button already shown is hidden and dropped first, so repeated calls never leave two
        // on screen.
        hideFloat();
        // GRAVITY falls back to 7 when the extra is absent.
        floatButton = new FloatButton(activity, intent.getIntExtra("GRAVITY", 7));
        floatButton.show();
        // The success message is the caller's own ACCESS_TOKEN extra echoed back, or null when it
        // was not given.
        callback.onSuccess(intent.getStringExtra("ACCESS_TOKEN"));
    }

    public void hideFloat() {
        if (floatButton != null) {
            floatButton.hide();
            floatButton = null;
        }
    }

    public void onResume(Activity activity) {
        mainActivity = activity;
        if (floatButton != null) {
            floatButton.show();
        }
    }

    public void onPause(Activity activity) {
        if (floatButton != null) {
            // The button is only hidden, not dropped, so the next onResume shows the same button
            // again.
            floatButton.hide();
        }
    }

    /**
     * The billing answer: success only when the gateway reports the order paid.
     */
    public void pay(Context context, PayInfo payInfo, IFlashCallback callback) {
        // Numbers go as strings, so amount 600 is sent as "600"; org.json's put with a null value
        // removes the key, so absent fields are left out.
        JSONObject json = new JSONObject();
        try {
            json.put("accessToken", accessToken);
            json.put("cpOrderId", payInfo.getCpOrderId());
            json.put("amount", String.valueOf(payInfo.getAmount()));
            json.put("productId", payInfo.getProductId());
            json.put("productName", payInfo.getProductName());
            json.put("serverId", payInfo.getServerId());
            json.put("roleId", payInfo.getRoleId());
            json.put("extraParam", payInfo.getExtraParam());
        } catch (JSONException e) {
        }
        // The callback gets data when code is 0, otherwise the gateway's code, or -1 for a network
        // or parse failure; it is always called on the main thread.
        post("pay/order", json, callback);
    }

    public void getServerState(Activity activity, IFlashCallback callback) {
        post("server/state", new JSONObject(), callback);
    }

    public void submitGameData(GameData gameData, int type) {
        JSONObject json = new JSONObject();
        try {
            json.put("accessToken", accessToken);
            json.put("type", String.valueOf(type));
            json.put("roleId", gameData.getRoleId());
            json.put("roleName", gameData.getRoleName());
            json.put("roleLevel", String.valueOf(gameData.getRoleLevel()));
            json.put("serverId", gameData.getServerId());
            json.put("serverName", gameData.getServerName());
            json.put("vipLevel", String.valueOf(gameData.getVipLevel()));
            json.put("battlePoint", String.valueOf(gameData.getBattlePoint()));
            json.put("roleCreateTime", String.valueOf(gameData.getRoleCreateTime()));
        } catch (JSONException e) {
        }
        // Fire-and-forget: with a null callback, answer drops the reply.
        post("role/data", json, null);
    }

    public void tapTapOpenReview() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(initParams.optString("tapTapReviewUrl")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startActivity(intent);
    }

    /**
     * Reports that the player is online, again every heartbeatIntervalSecond until logout.
     */
    public void heartbeat() {
        // Removing any pending beat first keeps a single loop however often heartbeat is called;
        // the first beat goes out at once, on the caller's thread.
        handler.removeCallbacks(beat);
        beat.run();
    }

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            if (loginOut) {
                return;
            }
            post("user/heartbeat", tokenParams(), null);
            // The interval is in seconds from initParams, default 60; for example, 60 becomes a
            // 60000 ms delay, computed as a long.
            handler.postDelayed(this, initParams.optInt("heartbeatIntervalSecond", 60) * 1000L);
        }
    };

    /**
     * Unread customer-service messages are reported through the login callback.
     */
    public void querySession(String userId) {
        JSONObject json = tokenParams();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
        }
        post("session/query", json, new IFlashCallback() {
            @Override
            public void onSuccess(String msg) {
                try {
                    // Only an unread count above 0 reaches the callback; a missing key, bad JSON
                    // or a failed request does nothing.
                    if (new JSONObject(msg).getInt("unread") > 0) {
                        loginCallback.onHaveNewMessages();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailed(int errorCode) {
            }
        });
    }

    public void sdkStage(int stage) {
        JSONObject json = tokenParams();
        try {
            json.put("stage", String.valueOf(stage));
            json.put("deviceId", CommonUtils.instance().getUniqueID(mainActivity));
        } catch (JSONException e) {
        }
        post("stage/report", json, null);
    }

    public void eventRecord(String event, HashMap<String, Object> params) {
        JSONObject json = tokenParams();
        try {
            json.put("event", event);
            // params travel as JSON text inside the body, so {"level":3} is sent as a string
            // value, not as a nested object.
            json.put("params", new JSONObject(params).toString());
        } catch (JSONException e) {
        }
        post("event/record", json, null);
    }

    private JSONObject tokenParams() {
        // A new object is made on each call, since post adds appId, timestamp and sign to whatever
        // it is given.
        JSONObject json = new JSONObject();
        try {
            json.put("accessToken", accessToken);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Signed POST to the gateway; a {code,msg,data} answer with code 0 gives data to onSuccess.
     */
    private void post(String path, JSONObject params, final IFlashCallback callback) {
        try {
            // appId and timestamp are added before the sign is computed, so the sign covers them
            // and the request fields but not itself.
            params.put("appId", appId);
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
            params.put("sign", CommonUtils.instance().getSign(params));
        } catch (JSONException e) {
        }
        // isDebug picks the base URL and the path is appended, as in SERVER_URL + "pay/order"; the
        // body is the whole object, sign included.
        Request request = new Request.Builder().url((isDebug ? DEBUG_SERVER_URL : SERVER_URL) + path)
                .post(RequestBody.create(params.toString(), MediaType.get("application/json; charset=utf-8"))).build();
        // enqueue runs on OkHttp's own threads, so replies pass through answer to reach the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(callback, -1, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Any HTTP status is read the same way: a body with an integer code is used,
                    // and a nested data object arrives as its JSON text through optString; a body
                    // that is not JSON, or has no code, gives -1.
                    JSONObject obj = new JSONObject(response.body().string());
                    answer(callback, obj.getInt("code"), obj.optString("data"));
                } catch (JSONException e) {
                    answer(callback, -1, null);
                }
            }
        });
    }

    private void answer(final IFlashCallback callback, final int code, final String data) {
        // A null callback marks a fire-and-forget call, and the reply is dropped.
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only code 0 counts as success; for example, code 1001 calls onFailed(1001) and
                // the data is dropped.
                if (code == 0) {
                    callback.onSuccess(data);
                } else {
                    callback.onFailed(code);
                }
            }
        });
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public OnLoginCallback getLoginCallback() {
        return loginCallback;
    }

    public IFlashCallback getBindCallBack() {
        return bindCallBack;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public boolean getIsDebug() {
        return isDebug;
    }

    public String getOaid() {
        return "";
    }

    public String getVersion() {
        return SDK_VERSION;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Display flags read straight from initParams; each is false until init has fetched them.
     */
    public boolean isShowGuest() {
        return initParams.optBoolean("isShowGuest");
    }

    public boolean isShowTapTap() {
        return initParams.optBoolean("isShowTaptap");
    }

    public boolean isShowQQ() {
        return initParams.optBoolean("isShowQQ");
    }

    public boolean isShowThirdLogin() {
        return initParams.optBoolean("isShowThirdLogin");
    }

    public Boolean getIsShowFloatButton() {
        return initParams.optBoolean("isShowFloatButton");
    }

    public boolean getLoginWithoutAccount() {
        return initParams.optBoolean("loginWithoutAccount");
    }

    public String getSocketUrl() {
        return initParams.optString("socketUrl");
    }

    public int getWsHeartbeatIntervalSecond() {
        return initParams.optInt("wsHeartbeatIntervalSecond", 30);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoneNum() {
        return UserManager.instance().getPhoneNumber();
    }

    /**
     * false lets the heartbeat loop run; logout sets it back to true.
     */
    public void setLoginOut(boolean loginOut) {
        this.loginOut = loginOut;
    }
}
