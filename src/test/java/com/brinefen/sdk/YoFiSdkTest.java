/*
 * Robolectric tests that run the YoFi SDK end to end from the game activity's bridge calls: init
 * and its splash, the login page, third-party sign-ins, user centre, logout, pay, server state,
 * role data, page stages and paste. Each test starts from freshly started servers with recorded
 * hits cleared. Tests assert on the javascript urls loaded into the game or page web views and on
 * request bodies that YofiGateway recorded. Tests that replace the gateway's handler restore it in
 * finally, so later tests get the normal one.
 */
package com.brinefen.sdk;

import static com.brinefen.sdk.YoFiFlow.bodies;
import static com.brinefen.sdk.YoFiFlow.find;
import static com.brinefen.sdk.YoFiFlow.loads;
import static com.brinefen.sdk.YoFiFlow.login;
import static com.brinefen.sdk.YoFiFlow.web;
import static com.brinefen.sdk.YoFiFlow.x5;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brinefen.sdk.activity.YouFeiWebViewActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.widget.FloatButton;
import com.brinefen.sdk.widget.SplashView;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.sdk.JuheSDK;
import com.talneto.xingqiu.Html5WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import stubs.StubServer;
import stubs.YofiGateway;

/** The YoFi SDK's jobs, each run from the game's own calls as the game page makes them. */
@RunWith(RobolectricTestRunner.class)
public class YoFiSdkTest {
    /**
     * Both hosts the gateway answers on, so a replaced handler covers whichever one the SDK calls.
     */
    private static final String[] HOSTS = {"sdk.gateway.vendor.example", "sdktest.gateway.vendor.example"};

    @Before
    public void setUp() throws Exception {
        YoFiFlow.servers();
        // Clears hits from earlier tests, so bodies sees only this test's requests.
        StubServer.clearHits();
    }

    @Test
    public void initShowsTheSplashUntilTheGatewayAnswers() throws Exception {
        // Delays every gateway reply by 400 ms, so the splash can be checked while init is still
        // waiting.
        StubServer.register(YofiGateway.PREFIX, hit -> YofiGateway.handle(hit).setHeadersDelay(400, MILLISECONDS), HOSTS);
        try {
            // Only create runs, so the splash is on screen before any looper work lets init
            // finish.
            Html5WebViewActivity game = Robolectric.buildActivity(Html5WebViewActivity.class).create().get();
            // The portrait splash bitmap is asserted at 160 high and the landscape one below at
            // 90, which tells the two images apart.
            assertEquals(160, splashImageHeight(game));
            YoFiFlow.await(() -> shadowOf(x5(game)).getLastLoadedUrl() != null);
            // By the time the game page has loaded, the splash must already be gone.
            assertNull(find(game.getWindow().getDecorView(), SplashView.class));
            assertEquals("wss://sdk.gateway.vendor.example/ws/chat", YoFiSdkImp.instance().getSocketUrl());
            assertTrue(bodies("init/params").contains("\"appId\":\"2048\""));

            // Landscape, and a gateway that fails: the landscape splash shows, then INIT_ERROR.
            RuntimeEnvironment.setQualifiers("+land");
            // A 503 after 400 ms makes init fail while the landscape splash is showing.
            StubServer.register(YofiGateway.PREFIX, hit -> new MockResponse().setResponseCode(503).setHeadersDelay(400, MILLISECONDS), HOSTS);
            // An array so the anonymous callback can record the code; 0 means no failure has
            // arrived yet.
            int[] failed = {0};
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Calls the juhe layer's init directly on a plain activity, so this half does not go
            // through the game screen.
            JuheSDK.init(activity, new com.norretia.juhesdk.sdk.IFlashCallback() {
                @Override
                public void onSuccess(String msg) {
                }

                @Override
                public void onFailed(int code, String msg) {
                    failed[0] = code;
                }
            });
            assertEquals(90, splashImageHeight(activity));
            YoFiFlow.await(() -> failed[0] != 0);
            assertEquals(JUHE_RESULT.INIT_ERROR.code, failed[0]);
            assertNull(find(activity.getWindow().getDecorView(), SplashView.class));
        } finally {
            // Restarting YofiGateway restores its normal handler for later tests, even when an
            // assertion failed.
            YofiGateway.start();
        }
    }

    /**
     * Reads the bitmap height of the image inside the SplashView on the decor view; it throws if
     * there is no splash or image.
     */
    private static int splashImageHeight(Activity activity) {
        SplashView splash = find(activity.getWindow().getDecorView(), SplashView.class);
        return ((BitmapDrawable) find(splash, ImageView.class).getDrawable()).getBitmap().getHeight();
    }

    @Test
    public void loginOpensThePageAndEndsInTheGamesCallback() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        YouFeiWebViewActivity page = YoFiFlow.loginPage(game);
        // A first login opens the page on the gateway login url with isLoginOut false.
        assertEquals(YoFiFlow.GATEWAY + "page/login", page.getIntent().getStringExtra("url"));
        assertFalse(page.getIntent().getBooleanExtra("isLoginOut", true));
        assertEquals(YoFiFlow.GATEWAY + "page/login", shadowOf(web(page)).getLastLoadedUrl());
        // a link to another site opens outside, away from the SDKBridge
        assertTrue(shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), "https://news.example/a"));
        assertEquals("https://news.example/a", shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(YoFiFlow.GATEWAY + "page/login", shadowOf(web(page)).getLastLoadedUrl());

        // getHeader answers in the page's own web view as a javascript call to the given callback
        // with 0 and a JSON object.
        page.getHeader("{\"callback\":\"onHeader\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String header = shadowOf(web(page)).getLastLoadedUrl();
        assertTrue(header, header.startsWith("javascript:onHeader(0,"));
        // The JSON is cut out between the first comma and the final closing parenthesis.
        JSONObject json = new JSONObject(header.substring(header.indexOf(',') + 1, header.length() - 1));
        assertEquals("2048", json.getString("clientId"));
        assertEquals("yofi-app-key-2048", json.getString("appKey"));
        assertTrue(json.getBoolean("isShowThirdLogin"));
        assertEquals(8, json.getInt("guestLoginType"));
        assertEquals("10086", json.getString("yofiChannelId"));

        // A call under another method name fails the game's login.
        page.loginSuccess("{\"method\":\"register\",\"param\":{}}");
        assertEquals("javascript:onLogin(1)", loads(x5(game), "javascript:onLogin(1)").get(0));

        JSONObject account = YoFiFlow.account("ann");
        // Loads are collected up to javascript:deviceName, so the list holds the whole successful
        // login with onLogin first.
        List<String> urls = login(game, account, 0, "javascript:deviceName");
        assertTrue(urls.get(0), urls.get(0).startsWith("javascript:onLogin(0,{"));
        // Removes the "javascript:onLogin(0," prefix and the closing parenthesis to parse the
        // result object.
        JSONObject result = new JSONObject(urls.get(0).substring("javascript:onLogin(0,".length(), urls.get(0).length() - 1));
        assertEquals(0, result.getInt("code"));
        assertEquals(1, result.getInt("channelId"));
        assertFalse(result.getString("accessToken").isEmpty());
        // With isRegGame 0 the returning player gets a welcome-back toast naming the account.
        assertEquals("欢迎归来,ann", ShadowToast.getTextOfLatestToast());
        assertEquals(account.getString("accessToken"), YoFiSdkImp.instance().getAccessToken());
        // Stage reports arrive asynchronously, so "80" is awaited and "30" is then expected to
        // have been sent already.
        YoFiFlow.await(() -> bodies("stage/report").contains("\"stage\":\"80\""));
        assertTrue(bodies("stage/report").contains("\"stage\":\"30\""));
        // A successful login adds a FloatButton to the game window.
        assertNotNull(find(game.getWindow().getDecorView(), FloatButton.class));

        // A login the juhe gateway refuses (no channel token): a toast and (1).
        List<String> refused = login(game, account.put("accessToken", ""), 0, "javascript:onLogin(1)");
        // account.put changed the account in place, so the empty token is what gets refused, and
        // onLogin(1) is the only load.
        assertEquals(1, refused.size());

        // A login page that leaves out age and uuid still logs in.
        YouFeiWebViewActivity bare = YoFiFlow.loginPage(game);
        // Built from a fresh account so the emptied token does not carry over; no age is added and
        // uuid is removed.
        JSONObject param = YoFiFlow.account("ann").put("loginType", 1);
        param.remove("uuid");
        bare.loginSuccess("{\"method\":\"loginSuccess\",\"param\":" + param + "}");
        assertTrue(bare.isFinishing());
        assertTrue(loads(x5(game), "javascript:deviceName").get(0).startsWith("javascript:onLogin(0,{"));
    }

    @Test
    public void unreadServiceMessagesAfterLoginReachTheGame() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        JSONObject account = YoFiFlow.account("bob");
        // Two messages are left for the player before login, and the login loads are collected
        // until onLogin(5) reaches the game.
        YofiGateway.leaveMessage(account.getString("userId"), "hello");
        YofiGateway.leaveMessage(account.getString("userId"), "are you there?");
        // isRegGame 1 takes the registration path: stage "20" and a Complete_Registration event
        // are reported.
        List<String> urls = login(game, account, 1, "javascript:onLogin(5)");
        assertTrue(urls.get(0).startsWith("javascript:onLogin(0,"));
        assertTrue(bodies("stage/report").contains("\"stage\":\"20\""));
        assertTrue(bodies("event/record").contains("Complete_Registration"));
        YofiGateway.takeUnread(account.getString("userId"));
    }

    @Test
    public void otherAppsSignInThroughTheLoginPage() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        YouFeiWebViewActivity page = YoFiFlow.loginPage(game);

        // The WeChat code receiver is registered as not exported, so only this app's
        // package-scoped broadcast reaches it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction("WECHAT_BROADCAST") && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        page.wxLogin("{\"callback\":\"onWx\"}");
        // With no WeChat package installed, the page shows this text in a window view.
        assertTrue(windowTexts(page).contains("未安装微信!"));
        install("com.tencent.mm");
        page.wxLogin("{\"callback\":\"onWx\"}");
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            // Builds WXEntryActivity as WeChat would start it, twice with code C1 and then once
            // with C2, and reads the page's last url after each.
            Robolectric.buildActivity(com.talneto.xingqiu.wxapi.WXEntryActivity.class, weChatAnswer(i < 2 ? "C1" : "C2")).setup();
            urls[i] = shadowOf(web(page)).getLastLoadedUrl();
        }
        assertEquals("javascript:onWx(0,{\"code\":\"C1\"})", urls[0]);
        // Same reference: the repeated C1 answer loads nothing new, so one code is delivered only
        // once.
        assertSame(urls[0], urls[1]);
        assertEquals("javascript:onWx(0,{\"code\":\"C2\"})", urls[2]);

        page.qqLogin("{\"callback\":\"onQq\"}");
        assertTrue(windowTexts(page).contains("未安装QQ!"));
        install("com.tencent.mobileqq");
        page.qqLogin("{\"callback\":\"onQq\"}");
        // The QQ sign-in goes through startActivityForResult on the QQ package, and the
        // access_token in the result becomes the code.
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", asked.getPackage());
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("access_token", "QQTOKEN"));
        assertEquals("javascript:onQq(0,{\"code\":\"QQTOKEN\"})", loads(web(page), "javascript:onQq").get(0));
        // while that session holds, the page gets its token again
        page.qqLogin("{\"callback\":\"onQqAgain\"}");
        assertEquals("javascript:onQqAgain(0,{\"code\":\"QQTOKEN\"})", loads(web(page), "javascript:onQqAgain").get(0));

        // TapTap: not installed fails the game's login; installed answers the page with a token.
        page.taptapLogin("{\"callback\":\"onTap\"}");
        assertEquals("javascript:onLogin(1)", loads(x5(game), "javascript:onLogin(1)").get(0));
        install("com.taptap");
        page.taptapLogin("{\"callback\":\"onTap\"}");
        String tap = loads(web(page), "javascript:onTap").get(0);
        // 19 is the length of "javascript:onTap(0,"; what follows, minus the closing parenthesis,
        // is the result, and its code is itself a JSON string.
        assertTrue(tap, new JSONObject(new JSONObject(tap.substring(19, tap.length() - 1)).getString("code")).has("access_token"));
    }

    @Test
    public void userCentreBindsClosesAndLogsOut() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        JSONObject account = YoFiFlow.account("cat");
        login(game, account, 0, "javascript:deviceName");
        game.showUserCenter("{}");
        YouFeiWebViewActivity page = YoFiFlow.page(game);
        // The user centre url carries the current access token as a query parameter.
        assertEquals(YoFiFlow.GATEWAY + "page/userCenter?accessToken=" + account.getString("accessToken"), page.getIntent().getStringExtra("url"));
        // bindSuccess stores the bound phone in the SDK state, where getPhoneNum reads it.
        page.bindSuccess("{\"method\":\"bindSuccess\",\"param\":{\"phone\":\"13911112222\"}}");
        assertEquals("13911112222", YoFiSdkImp.instance().getPhoneNum());
        page.closeWebView("{\"method\":\"closeWebView\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());

        // The float button reopens the user centre. Logging out there sends onLogin(4) to the
        // game, removes the button and clears the phone.
        find(game.getWindow().getDecorView(), FloatButton.class).performClick();
        page = YoFiFlow.page(game);
        page.logout("{\"method\":\"logout\"}");
        assertEquals("javascript:onLogin(4)", loads(x5(game), "javascript:onLogin(4)").get(0));
        assertNull(find(game.getWindow().getDecorView(), FloatButton.class));
        assertEquals("", YoFiSdkImp.instance().getPhoneNum());
        assertTrue(page.isFinishing());
    }

    @Test
    public void gameLogoutReachesTheLoginCallback() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        login(game, YoFiFlow.account("dan"), 0, "javascript:deviceName");
        game.logout("{\"callback\":\"onLogout\"}");
        assertEquals("javascript:onLogin(4)", loads(x5(game), "javascript:onLogin(4)").get(0));
        // After a logout, the next login page opens with isLoginOut true.
        assertTrue(YoFiFlow.loginPage(game).getIntent().getBooleanExtra("isLoginOut", false));
    }

    @Test
    public void payAnswersUnpaidUntilTheTestSetsItPaid() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        login(game, YoFiFlow.account("eve"), 0, "javascript:deviceName");
        String pay = "{\"callback\":\"onPay\",\"param\":{\"cpOrderId\":\"CP1\",\"amount\":\"6\",\"productId\":\"gem\","
                + "\"productName\":\"Gems\",\"serverId\":\"s1\",\"serverName\":\"One\",\"roleId\":\"r1\",\"roleName\":\"Ro\","
                + "\"roleLevel\":3,\"extraParam\":\"x\"}}";
        game.pay(pay);
        // YofiGateway reports orders unpaid unless setPaid(true), so the first pay answers 1.
        assertEquals("javascript:onPay(1)", loads(x5(game), "javascript:onPay").get(0));
        String order = bodies("pay/order");
        // The order sent to the gateway carries a juhe order id starting "JH1024-" in cpOrderId,
        // not the game's own CP1.
        assertTrue(order, order.contains("\"cpOrderId\":\"JH1024-") && order.contains("\"productId\":\""));
        // setPaid is reset in finally, so the paid state does not carry into other tests.
        YofiGateway.setPaid(true);
        try {
            game.pay(pay.replace("CP1", "CP2"));
            assertEquals("javascript:onPay(0)", loads(x5(game), "javascript:onPay(0)").get(0));
        } finally {
            YofiGateway.setPaid(false);
        }
    }

    @Test
    public void serverStateAndRoleDataGoThroughTheGateway() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        login(game, YoFiFlow.account("fay"), 0, "javascript:deviceName");
        YofiGateway.setServerState(3);
        game.getServerState("{\"callback\":\"onState\"}");
        // The state from the gateway reaches the game as {"state":3}.
        assertEquals("javascript:onState(0,{\"state\":3})", loads(x5(game), "javascript:onState").get(0));
        YofiGateway.setServerState(1);
        // Every gateway path now answers 500, so the getServerState callback gets 1.
        StubServer.register(YofiGateway.PREFIX, hit -> new MockResponse().setResponseCode(500), HOSTS);
        try {
            game.getServerState("{\"callback\":\"onState\"}");
            assertEquals("javascript:onState(1)", loads(x5(game), "javascript:onState(1)").get(0));
        } finally {
            YofiGateway.start();
        }

        // r1 and r2 have a creation time; r3 below has an empty roleCreateTime, and exactly two
        // role/data hits are awaited.
        for (String role : new String[]{"r1", "r2"}) {
            game.submitGameData("{\"param\":{\"roleId\":\"" + role + "\",\"roleName\":\"N\",\"roleLevel\":7,\"roleCreateTime\":\"1700000000\","
                    + "\"serverId\":\"s1\",\"serverName\":\"One\",\"battlePoint\":900,\"vipLevel\":2,\"submitType\":2}}");
        }
        game.submitGameData("{\"param\":{\"roleId\":\"r3\",\"roleName\":\"N\",\"roleLevel\":7,\"roleCreateTime\":\"\","
                + "\"serverId\":\"s1\",\"serverName\":\"One\",\"battlePoint\":900,\"vipLevel\":2,\"submitType\":2}}");
        YoFiFlow.await(() -> StubServer.hits(YofiGateway.PREFIX + "role/data").size() == 2);
        String roles = bodies("role/data");
        // roleLevel goes out as the string "7", though the game passed a number.
        assertTrue(roles, roles.contains("\"roleId\":\"r1\"") && roles.contains("\"roleId\":\"r2\"") && roles.contains("\"roleLevel\":\"7\""));
    }

    @Test
    public void pageStagesPasteAndReview() throws Exception {
        Html5WebViewActivity game = YoFiFlow.game();
        YouFeiWebViewActivity page = YoFiFlow.loginPage(game);
        // A numeric and a non-numeric stage are both passed, and only "55" is awaited in the
        // reports.
        page.sdkMaidian("{\"method\":\"sdkMaidian\",\"param\":55}");
        page.sdkMaidian("{\"method\":\"sdkMaidian\",\"param\":\"none\"}");
        YoFiFlow.await(() -> bodies("stage/report").contains("\"stage\":\"55\""));

        page.getPasteData("{\"callback\":\"onPaste\"}");
        // An empty clipboard answers 1, and once text is on it the content comes back with 0.
        assertEquals("javascript:onPaste(1)", loads(web(page), "javascript:onPaste").get(0));
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "invite-42"));
        page.getPasteData("{\"callback\":\"onPaste\"}");
        assertEquals("javascript:onPaste(0,{\"content\":\"invite-42\"})", loads(web(page), "javascript:onPaste(0").get(0));

        game.tapTapOpenReview("{}");
        Intent review = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(YoFiFlow.GATEWAY + "page/review", review.getDataString());
    }

    private static void install(String packageName) {
        // Registers a bare package with the shadow package manager, so the SDK's installed-app
        // checks find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The intent WeChat starts the app's wxapi activity with, answering a sign-in with code. */
    private static Intent weChatAnswer(String code) {
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = code;
        resp.errCode = 0;
        android.os.Bundle bundle = new android.os.Bundle();
        resp.toBundle(bundle);
        // The extras copy the form of a WeChat sign-in answer, so the SDK's handleIntent in
        // WXEntryActivity reaches onResp with this code.
        String content = "weixin://sendresp?appid=wx2048";
        return new Intent().putExtras(bundle).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0x28000000)
                .putExtra("_mmessage_appPackage", "com.tencent.mm").putExtra("_wxapi_command_type", 1)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x28000000, "com.tencent.mm"));
    }

    private static String windowTexts(Activity activity) {
        StringBuilder texts = new StringBuilder();
        // Joins, one per line, the text of every TextView added straight to the activity's window
        // manager.
        for (android.view.View view : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(activity.getWindowManager())).getViews()) {
            if (view instanceof android.widget.TextView) {
                texts.append(((android.widget.TextView) view).getText()).append('\n');
            }
        }
        return texts.toString();
    }
}
