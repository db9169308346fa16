/*
 * Robolectric tests of Html5WebViewActivity, the game's WebView shell. Before each test, servers
 * start, the network is reported as validated, recorded hits are cleared and two cache files are
 * created, aged 31 and 29 days. The activity is then built and the test waits until its WebView
 * has loaded a URL. The "yofi" JavaScript interface is the activity itself, so the tests call its
 * bridge methods directly and read each callback back as the last javascript: URL loaded. Fetch
 * counts on StubServer show whether the web cache served a file from disk or from the network.
 */
package com.talneto.xingqiu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.brinefen.sdk.activity.YouFeiWebViewActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Fields hold the activity and its WebView between set-up and each test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {

    /**
     * The game file used to observe caching: each network fetch of it adds one hit on StubServer.
     */
    private static final String CONFIG = "https://game.example/res/config.json";
    private ActivityController<Html5WebViewActivity> controller;
    private Html5WebViewActivity activity;
    /**
     * The object registered under "yofi", cast back to the activity type to reach its bridge
     * methods.
     */
    private Html5WebViewActivity yofi;
    /**
     * The platform WebView inside the X5 wrapper; its shadow records loads, reloads, clients and
     * interfaces.
     */
    private android.webkit.WebView view;
    private ShadowWebView web;
    /**
     * Cache files aged on either side of the 30-day limit the cache keeps.
     */
    private File stale;
    private File recent;

    @Before
    public void openGameScreen() throws Exception {
        AppFlow.startServers();
        AppFlow.validatedNetwork();
        // Hits are cleared after the servers start, so counts include only this test's fetches.
        StubServer.clearHits();
        // left by an earlier run: one file past the 30 days, one within them
        File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cache_path_name");
        // The directory is created before the activity starts, so the activity finds the files
        // already there.
        cacheDir.mkdirs();
        stale = new File(cacheDir, "stale.0");
        recent = new File(cacheDir, "recent.0");
        assertTrue(stale.createNewFile() && recent.createNewFile());
        // The L suffix matters: 31 days is 2,678,400,000 ms, more than int's 2,147,483,647.
        stale.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 29L * 24 * 3600 * 1000);
        controller = Robolectric.buildActivity(Html5WebViewActivity.class).setup();
        activity = controller.get();
        view = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.wv_pay)).getView();
        web = shadowOf(view);
        // The game URL is loaded asynchronously, so the interface is read only after a load has
        // happened.
        waitFor(() -> web.getLastLoadedUrl() != null);
        yofi = (Html5WebViewActivity) web.getJavascriptInterface("yofi");
    }

    @Test
    public void gameScreenLoadsTheGameAndShowsTheLoadingScreenUntilItStarts() throws Exception {
        String channel = activity.getString(R.string.yofi_game_channel);
        // The URL joins the yofi_game_channel string with a numeric round.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches(
                "https://game\\.example/index\\.html\\?v=1&channelid=" + channel + "&round=\\d+"));
        assertTrue(QbSdk.getIsInitX5Environment());
        ImageView bg = activity.findViewById(R.id.bgImageView);
        TextView label = activity.findViewById(R.id.progress_label);
        assertEquals(View.VISIBLE, bg.getVisibility());
        // The 90 px width identifies the loading image that the screen shows first.
        assertEquals(90, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
        int[] loading = {R.id.bgImageView, R.id.progress_label, R.id.reload, R.id.clearCache, R.id.tv_clear};

        // startGame hides every loading view and calls back with 0.
        yofi.startGame("{\"callback\":\"onStart\"}");
        assertJs("javascript:onStart(0)");
        for (int id : loading) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        // showStartBGImage brings the loading views back.
        yofi.showStartBGImage("{\"callback\":\"onBg\"}");
        assertJs("javascript:onBg(0)");
        for (int id : loading) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(activity.getString(R.string.game_loading), label.getText().toString());
        // The label takes the JSON's param field, and plain text that is not JSON blanks it.
        yofi.showLoadingLog("{\"param\":\"60%\"}");
        assertEquals("60%", label.getText().toString());
        yofi.showLoadingLog("60%");
        assertEquals("", label.getText().toString());

        activity.findViewById(R.id.reload).performClick();
        assertEquals(1, web.getReloadInvocations());
        // A non-zero mask means the decor hides the navigation bar.
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void webCacheAnswersGameFilesFromDiskAndSharesItWithTheLoginPage() throws Exception {
        // The stale file is deleted in the background, so the test polls; the 29-day file must
        // survive.
        waitFor(() -> !stale.exists());
        assertTrue(recent.exists());
        WebViewClient client = web.getWebViewClient();
        // This first fetch through the String overload goes to the network.
        WebResourceResponse config = client.shouldInterceptRequest(view, CONFIG);
        assertEquals("application/json", config.getMimeType());
        byte[] json = read(config.getData());
        assertEquals("{\"name\":\"xingqiu\",\"stages\":[1,2,3]}", new String(json, "UTF-8"));
        // The WebResourceRequest overload, even with no-cache headers, is answered from disk, so
        // the hit count stays 1.
        assertArrayEquals(json, read(client.shouldInterceptRequest(view, request(CONFIG)).getData()));
        assertEquals(1, StubServer.hits("/res/config.json").size());
        // The fetch carried the game page as its Referer.
        assertTrue(StubServer.hits("/res/config.json").get(0).request.getHeader("Referer").startsWith("https://game.example/index.html?v=1"));
        WebResourceResponse bin = client.shouldInterceptRequest(view, "https://game.example/res/map.bin");
        assertEquals("application/octet-stream", bin.getMimeType());
        assertEquals(256, read(bin.getData()).length);
        WebResourceResponse asset = client.shouldInterceptRequest(view, "https://game.example/loading_bg.png");
        assertEquals("image/png", asset.getMimeType());
        // The loading image is served from the APK's assets and never reaches the server.
        assertArrayEquals(read(activity.getAssets().open("loading_bg.png")), read(asset.getData()));
        // A page URL is not intercepted: null lets the WebView load it itself, and no hit is
        // recorded.
        assertNull(client.shouldInterceptRequest(view, "https://game.example/index.html?v=2"));
        // A missing file costs one fetch and then yields null, so the WebView handles the failure
        // itself.
        assertNull(client.shouldInterceptRequest(view, "https://game.example/res/missing.json"));
        assertEquals(1, StubServer.hits("/res/missing.json").size());
        assertEquals(0, StubServer.hits("/loading_bg.png").size() + StubServer.hits("/index.html?v=2").size());
        // A link on the same site returns true and loads in this same view.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://game.example/news.html"));
        assertEquals("https://game.example/news.html", web.getLastLoadedUrl());

        yofi.login("{}");
        // Idling 100 ms runs the delayed start of the login page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        YouFeiWebViewActivity loginPage = Robolectric.buildActivity(YouFeiWebViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        android.webkit.WebView loginView = loginPage.findViewById(R.id.wv);
        // The login page's client reads the same disk cache, so the count stays 1.
        WebResourceResponse shared = shadowOf(loginView).getWebViewClient().shouldInterceptRequest(loginView, CONFIG);
        assertArrayEquals(json, read(shared.getData()));
        assertEquals(1, StubServer.hits("/res/config.json").size());
    }

    @Test
    public void clearCacheAsksFirstAndKeepsALoginThatCameMeanwhile() throws Exception {
        WebViewClient client = web.getWebViewClient();
        // One fetch fills the cache before the dialog is opened.
        read(client.shouldInterceptRequest(view, CONFIG).getData());
        activity.findViewById(R.id.clearCache).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // These bridge calls arrive while the dialog is still open.
        yofi.startGame("{}");
        yofi.login("{\"callback\":\"onLogin\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bgImageView).getVisibility());
        // While the dialog was showing, startGame did not hide the loading image; cancelling
        // applies it, and the queued login still opens its page.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.bgImageView).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(YouFeiWebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        read(client.shouldInterceptRequest(view, CONFIG).getData());
        // Cancelling kept the cache, so the file is still served from disk.
        assertEquals(1, StubServer.hits("/res/config.json").size());

        activity.findViewById(R.id.clearCache).performClick();
        assertTrue(dialog.isShowing());
        // Confirming clears the cache and reloads once, so the next fetch reaches the network.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, web.getReloadInvocations());
        read(client.shouldInterceptRequest(view, CONFIG).getData());
        assertEquals(2, StubServer.hits("/res/config.json").size());

        // The bridge's clearCache clears without asking and calls back with 0.
        yofi.clearCache("{\"callback\":\"onClear\"}");
        assertJs("javascript:onClear(0)");
        read(client.shouldInterceptRequest(view, CONFIG).getData());
        assertEquals(3, StubServer.hits("/res/config.json").size());
    }

    @Test
    public void keyboardHeightReachesTheGame() throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The keyboard height is reported with the decor's height.
        decor.dispatchApplyWindowInsets(ime(700));
        assertJs("javascript:registerKeyboardHeight(700," + decor.getHeight() + ")");
        // A zero IME inset is reported as the keyboard going down.
        decor.dispatchApplyWindowInsets(ime(0));
        assertJs("javascript:onKeyBoardDown()");
    }

    @Test
    public void outerLinksOpenOutsideTheAppOrFallBackToTheWeb() {
        // With checking on, starting an intent that no activity resolves fails, which is what
        // sends sinaweibo links to their web URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        browserOpens("https://news.example/a");
        browserOpens("https://m.weibo.cn/u/1002");
        // The url resolves to the fake browser, so it opens directly.
        yofi.openOuterLinks("{\"param\":{\"url\":\"https://news.example/a\",\"weburl\":\"https://web.example/\"}}");
        assertView("https://news.example/a");
        // no app on the phone opens sinaweibo://
        yofi.openOuterLinks("{\"param\":{\"url\":\"sinaweibo://userinfo?uid=1002\",\"weburl\":\"https://m.weibo.cn/u/1002\"}}");
        assertView("https://m.weibo.cn/u/1002");
        // a link of the game page to another site opens outside, away from the yofi bridge
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "https://news.example/a"));
        assertView("https://news.example/a");
        // The page itself did not load it, so the bridge never reaches the other site.
        assertNotEquals("https://news.example/a", web.getLastLoadedUrl());
        // Without a url nothing is started.
        yofi.openOuterLinks("{\"param\":{}}");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /**
     * Registers a fake browser that resolves ACTION_VIEW for exactly this URL.
     */
    private void browserOpens(String url) {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void shellAnswersTheCallsItKnowsItself() throws Exception {
        // Each call answers through its callback: status first, then a value, as in v(0,'1.0.0').
        yofi.getVersion("{\"callback\":\"v\"}");
        assertJs("javascript:v(0,'1.0.0')");
        yofi.getSDKName("{\"callback\":\"n\"}");
        assertJs("javascript:n(0,'YoFiSDK')");
        yofi.getPhoneNum("{\"callback\":\"p\"}");
        assertJs("javascript:p(1)");
        yofi.getAge("{\"callback\":\"a\"}");
        assertJs("javascript:a(0,0)");
        yofi.isTourist("{\"callback\":\"t\"}");
        assertJs("javascript:t(0,0)");
        // A call without a callback, or with an argument that is not JSON, produces no javascript,
        // so the last load stays t(0,0).
        yofi.getVersion("{}");
        yofi.getAge("a");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:t(0,0)", web.getLastLoadedUrl());
    }

    @Test
    public void backKeyAsksBeforeLeavingAndLifecycleReachesTheSdk() {
        // Back is consumed without finishing, and a confirm dialog opens instead.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing() || activity.isFinishing());
        // After a full stop and restart, the SDK still holds this activity as its main activity.
        controller.pause().stop().restart().start().resume();
        assertSame(activity, YoFiSdkImp.instance().getMainActivity());
    }

    /**
     * Idling after the click lets work the button listener posted run.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertView(String url) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /**
     * Callbacks may be posted, so this waits up to 10 s for an exact match with the last loaded
     * URL.
     */
    private void assertJs(String js) throws InterruptedException {
        waitFor(() -> js.equals(web.getLastLoadedUrl()));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue(AppFlow.waitFor(condition, 10000));
    }

    /**
     * Only the IME bottom inset is set, as the keyboard reports its height.
     */
    private static android.view.WindowInsets ime(int height) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height)).build().toWindowInsets();
    }

    /**
     * The stream is closed after all its bytes are read.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream data = in) {
            return data.readAllBytes();
        }
    }

    /** What the WebView asks for a file of the page, with its no-cache headers. */
    private static WebResourceRequest request(String url) {
        // isForMainFrame is false, so the request stands for a subresource of the page rather than
        // the page itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Cache-Control", "no-cache", "Pragma", "no-cache"); }
        };
    }
}
