/*
 * Shared steps for the YoFi tests, which drive the real game activity and SDK login page under
 * Robolectric against local servers. A test calls servers first, then game for a loaded game
 * screen, then loginPage or login to carry the game's login call through the page to loginSuccess.
 * The answers from the game and the page are read back as the javascript urls their web views were
 * told to load. loads collects these urls while it runs the main looper, and request bodies come
 * from StubServer's recorded hits.
 */
package com.brinefen.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brinefen.sdk.activity.YouFeiWebViewActivity;
import com.brinefen.sdk.utils.CommonUtils;
import com.talneto.xingqiu.Html5WebViewActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubs.GamePages;
import stubs.JuheGateway;
import stubs.StubServer;
import stubs.YofiGateway;

/** The host's and the pages' part in the YoFi tests: the game screen, the login page, the gateway. */
final class YoFiFlow {
    static final String GATEWAY = "https://sdk.gateway.vendor.example" + YofiGateway.PREFIX;

    private YoFiFlow() {
    }

    static void servers() throws Exception {
        JuheGateway.start();
        YofiGateway.start();
        GamePages.start();
        // Gives the active network INTERNET and VALIDATED capabilities, so code that checks
        // connectivity through ConnectivityManager sees a usable network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The game screen once YoFi init has answered and the game page was asked for. */
    static Html5WebViewActivity game() throws Exception {
        Html5WebViewActivity game = Robolectric.buildActivity(Html5WebViewActivity.class).setup().get();
        // setup only starts the activity, and the first page load comes after init answers, so the
        // looper is run until the x5 view has loaded a url.
        await(() -> shadowOf(x5(game)).getLastLoadedUrl() != null);
        return game;
    }

    static WebView x5(Html5WebViewActivity game) {
        com.tencent.smtt.sdk.WebView x5 = game.findViewById(com.talneto.xingqiu.R.id.wv_pay);
        return (WebView) x5.getView();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 15 seconds, idling the main looper between tries so that work posted
        // from server threads gets run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Every url the view is asked to load, in order, until one starts with last. */
    static List<String> loads(WebView view, String last) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        // Held in a one-element array so the lambda can update it; it starts at the current url,
        // so a load made earlier is not reported again.
        String[] seen = {shadowOf(view).getLastLoadedUrl()};
        await(() -> {
            // Runs main-looper tasks one at a time and checks the url after each, so a load
            // replaced by a later one in the same pass is still recorded.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                String url = shadowOf(view).getLastLoadedUrl();
                // Compares references, so a new load of an equal string built afresh is still
                // recorded, while an unchanged url is not.
                if (url != seen[0]) {
                    urls.add(seen[0] = url);
                }
            }
            return seen[0] != null && seen[0].startsWith(last);
        });
        return urls;
    }

    /** The game's yofi.login: the login page it opens. */
    static YouFeiWebViewActivity loginPage(Html5WebViewActivity game) {
        game.login("{\"callback\":\"onLogin\"}");
        // Gives the SDK 150 ms of main-looper time to start the login page before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        return page(game);
    }

    /** The page the SDK opened from the activity. */
    static YouFeiWebViewActivity page(Activity from) {
        // Consumes the next started intent, so it must follow the call that started the page, and
        // each call takes the next intent.
        return Robolectric.buildActivity(YouFeiWebViewActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static WebView web(Activity page) {
        return page.findViewById(page.getResources().getIdentifier("wv", "id", page.getPackageName()));
    }

    /** What the login page's own sign-in gets from the gateway for an account. */
    static JSONObject account(String name) throws Exception {
        JSONObject in = new JSONObject().put("appId", "2048").put("name", name).put("password", "pw-" + name);
        // The sign covers the fields put before it, so it has to be added last.
        in.put("sign", CommonUtils.instance().getSign(in));
        Request request = new Request.Builder().url(GATEWAY + "account/login")
                .post(RequestBody.create(in.toString(), MediaType.get("application/json"))).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data");
        }
    }

    /** Logs the account in as the game and the login page do; returns the game's page loads. */
    static List<String> login(Html5WebViewActivity game, JSONObject account, int isRegGame, String last) throws Exception {
        YouFeiWebViewActivity page = loginPage(game);
        // Adds the fields a login page sends with the account; isRegGame 0 follows the
        // returning-player path and 1 the registration path.
        page.loginSuccess("{\"method\":\"loginSuccess\",\"param\":" + new JSONObject(account.toString())
                .put("loginType", 1).put("age", "20").put("phone", "13800000000").put("isRegGame", isRegGame) + "}");
        assertTrue(page.isFinishing());
        return loads(x5(game), last);
    }

    static String bodies(String path) {
        StringBuilder all = new StringBuilder();
        for (StubServer.Hit hit : StubServer.hits(YofiGateway.PREFIX + path)) {
            all.append(hit.body).append('\n');
        }
        return all.toString();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search, root included; returns the first match in child order, or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
