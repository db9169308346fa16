package com.norretia.juhesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norretia.juhesdk.middle.common.WebAPI;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.OnLoginCallback;
import com.norretia.juhesdk.sdk.SDKLoader;
import com.norretia.juhesdk.utils.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import stubs.JuheGateway;
import stubs.StubServer;
import stubs.YofiGateway;

/** Shared set-up of the juhe tests: servers, network, fresh SDK singletons, polling, recorders. */
public final class JuheTests {
    private JuheTests() {
    }

    /** Servers up, records cleared, config read anew, no channel loaded yet. */
    public static void setUp() throws Exception {
        JuheGateway.start();
        YofiGateway.start();
        JuheGateway.latestVersion = "1.0.0";
        StubServer.clearHits();
        network(true);
        setStatic(ConfigManager.class, "ins", null);
        ConfigManager.instance().init(RuntimeEnvironment.getApplication());
        setStatic(SDKLoader.class, "ins", null);
        CommonUtils.instance().setmDeviceId("");
    }

    /** Stores another channel, as a package configured for it would, and drops the loaded one. */
    public static void channel(int id) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Juhe", Context.MODE_PRIVATE)
                .edit().putInt("JUHE_CHANNEL", id).commit();
        setStatic(SDKLoader.class, "ins", null);
    }

    /** The hosts' server drops every connection until its stand-in's start() registers it again. */
    public static void down(String prefix, String... hosts) {
        StubServer.register(prefix, hit -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), hosts);
    }

    public static void network(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records what the SDK calls back: ok (data or login json) and fail ("code:msg"). */
    public static class Got implements IFlashCallback, OnLoginCallback {
        public volatile String ok;
        public volatile String fail;

        public void onSuccess(String data) {
            ok = data;
        }

        public void onFailed(int code, String msg) {
            fail = code + ":" + msg;
        }

        public void onLoginSuccess(String json) {
            ok = json;
        }

        public void onLoginFailed(int code, String msg) {
            onFailed(code, msg);
        }

        public void onLogoutSuccess(String json) {
        }

        public void onHaveNewMessages() {
        }
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(30);
        }
        return false;
    }

    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every gateway request the SDK has sent is answered. */
    public static void settle() throws Exception {
        Field field = WebAPI.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        waitFor(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
    }

    /** The bodies the juhe gateway got for one api, oldest first. */
    public static List<JSONObject> sent(String api) {
        List<JSONObject> list = new ArrayList<>();
        for (StubServer.Hit hit : StubServer.hits("/v1/" + api)) {
            list.add(JSON.parseObject(hit.body));
        }
        return list;
    }

    /** The sdk stages the gateway got, sorted (they travel in parallel). */
    public static String stages() {
        List<String> stages = new ArrayList<>();
        for (JSONObject body : sent("sdkStage")) {
            stages.add(body.getString("stage"));
        }
        Collections.sort(stages);
        return String.join(" ", stages);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
