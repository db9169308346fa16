/*
 * Drives JuheSDK end to end under Robolectric against stub HTTP gateways. It checks the callbacks,
 * dialogs, toasts and started activities the SDK produces, and the request bodies the gateways
 * recorded. Each test starts from JuheTests.setUp with a fresh Activity acting as the game, and
 * the shared Got collects every outcome. The SDK answers from background threads and the main
 * looper, so waitFor and settle poll and idle the looper until a callback lands or WebAPI's OkHttp
 * client has nothing in flight. Only after that are StubServer hits read.
 */
package com.norretia.juhesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.norretia.juhesdk.activity.JuheDemoLoginActivity;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.middle.common.WebAPI;
import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.JuheSDK;
import com.norretia.juhesdk.sdk.OnLoginCallback;
import com.norretia.juhesdk.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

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

/** Jobs 1 to 5, 7 and 8 through JuheSDK: on the configured YoFi channel (1) and, for the demo login, channel 0. */
@RunWith(RobolectricTestRunner.class)
public class JuheSdkTest {
    /**
     * One recorder serves init, pay and the demo login, and each callback overwrites it, so tests
     * clear fail before waiting on a new outcome.
     */
    private final Got got = new Got();
    private Activity game;

    /** Drops the hosts' connections until their stand-in starts again. */
    static void down(String prefix, String... hosts) {
        // Every request under the prefix is cut at connect, so the SDK sees an I/O failure; tests
        // call the gateway's start in a finally block so the rest of the test talks to a working
        // gateway again.
        StubServer.register(prefix, hit -> new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), hosts);
    }

    static Activity activity() {
        // setup runs create, start and resume, so the SDK gets a resumed activity just as a
        // running game would give it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records what the SDK calls back: ok (data or login json) and fail ("code:msg"). */
    static class Got implements IFlashCallback, OnLoginCallback {
        /**
         * Volatile because the SDK may call back on OkHttp threads while the test thread polls
         * these fields.
         */
        public volatile String ok;
        public volatile String fail;

        public void onSuccess(String data) {
            ok = data;
        }

        public void onFailed(int code, String msg) {
            // For example onFailed(-1000, "x") stores "-1000:x", which tests compare as one
            // string.
            fail = code + ":" + msg;
        }

        public void onLoginSuccess(String json) {
            ok = json;
        }

        public void onLoginFailed(int code, String msg) {
            // Login failures land in the same field and format as other failures, so one assertion
            // style covers both.
            onFailed(code, msg);
        }

        public void onLogoutSuccess(String json) {
        }

        public void onHaveNewMessages() {
        }
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds and returns false instead of throwing; callers wrap it in
        // assertTrue when the condition must hold.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The test thread sleeps between checks, so the paused main looper must be idled here
            // or callbacks posted to it would never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(30);
        }
        return false;
    }

    static void tap(View view) {
        view.performClick();
        // Idling after the click lets posted work such as a dialog dismiss or an activity start
        // finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every gateway request the SDK has sent is answered. */
    static void settle() throws Exception {
        // Reads WebAPI's private static client by reflection; get(null) works because the field is
        // static.
        OkHttpClient client = (OkHttpClient) JuheTests.field(WebAPI.class, "client").get(null);
        // Running plus queued equal to zero means no call is in flight; the result is ignored, so
        // after the timeout this returns even with calls pending.
        waitFor(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
    }

    /** The bodies the juhe gateway got for one api, oldest first. */
    static List<JSONObject> sent(String api) {
        List<JSONObject> list = new ArrayList<>();
        for (StubServer.Hit hit : StubServer.hits("/v1/" + api)) {
            // Each recorded body is parsed as JSON, so a body that isn't JSON throws here.
            list.add(JSON.parseObject(hit.body));
        }
        return list;
    }

    /** The sdk stages the gateway got, sorted (they travel in parallel). */
    static String stages() {
        List<String> stages = new ArrayList<>();
        for (JSONObject body : sent("sdkStage")) {
            stages.add(body.getString("stage"));
        }
        // Arrival order isn't fixed, so sorting makes the string stable: 102 arriving before 100
        // still yields "100 102".
        Collections.sort(stages);
        return String.join(" ", stages);
    }

    @Before
    public void setUp() throws Exception {
        JuheTests.setUp();
        game = activity();
    }

    private void init() throws Exception {
        JuheSDK.init(game, got);
        // Init success comes back through got.ok, which stays set afterwards.
        assertTrue(waitFor(() -> got.ok != null));
    }

    /** Logs in through the juhe layer, playing the YoFi login page's answer; returns the gateway token. */
    private String login() throws Exception {
        Got user = new Got();
        JuheSDK.login(game, user);
        // The juhe layer hands its callback to YoFiSdkImp asynchronously, so the test waits until
        // it is registered before playing the login page's answer into it.
        waitFor(() -> YoFiSdkImp.instance().getLoginCallback() != null);
        YoFiSdkImp.instance().getLoginCallback().onLoginSuccess("{\"code\":0,\"accessToken\":\"yofi-at-1\",\"msg\":\"ok\"}");
        assertTrue(waitFor(() -> user.ok != null));
        // The token returned is the one in the juhe layer's own login json, not the YoFi
        // accessToken fed in above.
        return JSON.parseObject(user.ok).getString("accessToken");
    }

    private void pay() throws Exception {
        PayInfo pay = new PayInfo();
        pay.setCpOrderId("cp-77");
        pay.setAmount("6");
        pay.setProductId("gem60");
        pay.setRoleName("勇者");
        // Cleared so the wait below sees this pay's result; in these tests every pay ends in
        // onFailed.
        got.fail = null;
        JuheSDK.pay(game, pay, got);
        assertTrue(waitFor(() -> got.fail != null));
    }

    /** Starts the login as the game does and opens the demo screen it asks for. */
    private JuheDemoLoginActivity openLogin() throws Exception {
        // Channel 0 makes login open JuheDemoLoginActivity instead of the YoFi flow.
        JuheTests.channel(0);
        JuheSDK.login(game, got);
        // The screen is built from the very intent the SDK started, so it gets whatever extras the
        // SDK put there.
        return Robolectric.buildActivity(JuheDemoLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static void submit(Activity screen, String name, String password) {
        ((TextView) screen.findViewById(id(screen, "login_name_editText"))).setText(name);
        ((TextView) screen.findViewById(id(screen, "password_editText"))).setText(password);
        tap(screen.findViewById(id(screen, "login_action_btn")));
    }

    private static int id(Activity a, String name) {
        // Ids are looked up by resource name in the screen's own package.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    @Test
    public void initReportsStagesAndOffersTheUpdate() throws Exception {
        // The gateway will offer 1.2.0 against the app's 1.0.0, which is what makes init show the
        // update dialog.
        JuheGateway.latestVersion = "1.2.0";
        init();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        settle();
        assertEquals("100 102", stages());
        // sent returns bodies in arrival order, so index 1 is the second sdkStage body, not the
        // second one after sorting.
        assertEquals(CommonUtils.instance().getUniqueID(), sent("sdkStage").get(1).getString("deviceId"));
        assertEquals("1.0.0", sent("checkUpdate").get(0).getString("version"));

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本 1.2.0 已发布", shadowOf(update).getMessage().toString());
        tap(update.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent view = shadowOf(game).getNextStartedActivity();
        // Action and URL are joined so one assertion checks that the positive button opened the
        // download link.
        assertEquals(Intent.ACTION_VIEW + " https://gateway.example/download/1024/1.2.0.apk", view.getAction() + " " + view.getDataString());

        // a second start offers it again; cancel only closes the dialog
        JuheSDK.init(game, got);
        // The test waits for a dialog other than the first one, because the first stays the latest
        // until the second init shows its own.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        tap(again.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(again.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void failedChannelInitReports101AndCurrentVersionShowsNoDialog() throws Exception {
        // Both channel hosts are dropped, so channel init fails whichever of them is configured.
        down("/sdk/api/v1/", "sdk.gateway.vendor.example", "sdktest.gateway.vendor.example");
        try {
            JuheSDK.init(game, got);
            assertTrue(waitFor(() -> got.fail != null));
        } finally {
            YofiGateway.start();
        }
        assertEquals(JUHE_RESULT.INIT_ERROR.code + ":" + JUHE_RESULT.INIT_ERROR.msg, got.fail);
        settle();
        assertEquals("100 101", stages());
        // latestVersion isn't raised in this test, so no update dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutValidatedNetworkInitFailsAtOnce() throws Exception {
        JuheTests.network(false);
        // With no validated network, init fails before any request, so the assertion below needs
        // no wait.
        JuheSDK.init(game, got);
        assertEquals("-1000:初始化失败", got.fail);
        assertEquals("网络已断开，请连接网络", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(StubServer.hits("/v1/").isEmpty());
    }

    @Test
    public void payCreatesTheOrderWithTheHeldToken() throws Exception {
        init();
        pay();
        // Before login, pay fails with the NETWORK_ERROR code and a login-expired message, and the
        // same message is shown as a toast.
        assertEquals(JUHE_RESULT.NETWORK_ERROR.code + ":登录已失效，请重新登录", got.fail);
        assertTrue(got.fail.endsWith(":" + ShadowToast.getTextOfLatestToast()));

        String token = login();
        pay();
        // Index 1 is the order from the second pay, made after login; its platformOrderId is empty
        // and payTypeId is 1.
        JSONObject order = sent("createOrder").get(1);
        assertEquals(token + " [] cp-77 1", order.get("token") + " [" + order.get("platformOrderId") + "] " + order.get("cpOrderId") + " " + order.get("payTypeId"));
        // the channel is asked to bill the gateway's order and goods, and does not take the money
        assertTrue(got.fail, got.fail.contains(":" + JUHE_RESULT.YOFI_ERROR.msg + ":"));
        String billed = StubServer.hits("/sdk/api/v1/pay/order").get(0).body;
        // The YoFi pay request must carry the gateway's order id and the "1.gem60" goods; the
        // YOFI_ERROR check above shows the channel then reports failure.
        assertTrue(billed, billed.contains("JH1024-") && billed.contains("1.gem60"));
    }

    @Test
    public void roleDataAndStagesReachTheGateway() throws Exception {
        init();
        String token = login();
        GameData role = new GameData();
        role.setRoleId("r9");
        role.setRoleName("勇者");
        for (int type = 1; type <= 4; type++) {
            // All four data types are sent; 271 shows only two of them reach /v1/role, and type 4
            // adds no request at all.
            JuheSDK.submitGameData(role, type);
        }
        JuheSDK.gameStage("enterGame");
        settle();
        for (String api : new String[]{"createRole", "roleLogin", "roleLevel"}) {
            JSONObject s = sent(api).get(0);
            assertEquals(token + " 1024 1 " + CommonUtils.instance().getmDeviceId() + " 勇者",
                    s.get("token") + " " + s.get("appId") + " " + s.get("channelId") + " " + s.get("deviceId") + " " + s.get("roleName"));
        }
        assertEquals(2, StubServer.hits("/v1/role").size()); // type 4 sent nothing
        assertEquals("enterGame", sent("gameStage").get(0).getString("stage"));
        // On channel 1 gameStage shows no toast, while on channel 0 below it toasts at once with
        // no wait.
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("gameStage"));

        JuheTests.channel(0);
        JuheSDK.gameStage("loading");
        assertEquals("gameStage埋点loading成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        init();
        JuheSDK.exitGame();
        // The negative button leaves the game running; the positive one below finishes it and
        // kills the process, which ShadowProcess records.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(game.isFinishing());
        JuheSDK.exitGame();
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void plainCallsAnswerFromTheAppAndChannel() throws Exception {
        assertEquals(YoFiSdkImp.SDK_VERSION, JuheSDK.getChannelSDKVersion());
        assertEquals("10086", JuheSDK.getGameChannelId());
        assertEquals("1024/", JuheSDK.getExtrasParameters(game, "JUHE_APPID") + "/" + JuheSDK.getExtrasParameters(game, "NO_SUCH"));
        assertEquals("1.0.0/10/com.talneto.xingqiu",
                JuheSDK.getAppPackageVersion() + "/" + JuheSDK.getAppPackageBuild() + "/" + JuheSDK.getAppPackageName());
        Activity other = activity();
        JuheSDK.onResume(other);
        // onResume hands whichever activity resumed to YoFiSdkImp as its main activity.
        assertSame(other, YoFiSdkImp.instance().getMainActivity());

        // channel 57 takes its game channel from the DJ tools and has no channel SDK here
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("DJ_CHANNEL", "dj-33");
        JuheTests.channel(57);
        assertEquals("dj-33", JuheSDK.getGameChannelId());
        pay();
        // Channel 57 has no channel SDK, so pay and login fail at once and no gateway request is
        // sent.
        assertEquals("-1007:支付失败", got.fail);
        JuheSDK.login(game, got);
        assertEquals(JUHE_RESULT.INIT_ERROR.code + ":" + JUHE_RESULT.INIT_ERROR.msg, got.fail);
        settle();
        assertTrue(StubServer.hits("/v1/").isEmpty());
    }

    @Test
    public void demoLoginReportsTheGatewayUser() throws Exception {
        JuheDemoLoginActivity screen = openLogin();
        submit(screen, "alice", "s3cret");
        assertTrue(waitFor(() -> got.ok != null));
        JSONObject user = JSON.parseObject(got.ok);
        assertEquals("alice 0 登录成功 0", user.get("userName") + " " + user.get("code") + " " + user.get("msg") + " " + user.get("channelId"));
        assertFalse(user.getString("userId").isEmpty());
        // The gateway's token for the demo user is expected to be exactly 36 characters long.
        assertEquals(36, user.getString("accessToken").length());
        assertTrue(screen.isFinishing());
        settle();
        assertEquals("200 500", stages());
    }

    @Test
    public void demoLoginMistakesAndFailures() throws Exception {
        JuheDemoLoginActivity screen = openLogin();
        // A name of only spaces counts as missing, and like the missing password it never reaches
        // the gateway.
        submit(screen, "  ", "pw");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        submit(screen, "bob", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(sent("login").isEmpty());

        submit(screen, "bob", "first");
        assertTrue(waitFor(() -> got.ok != null));
        screen = openLogin();
        // The same name with a different password is refused with SERVER_ERROR, and the screen
        // stays open for another try.
        submit(screen, "bob", "second");
        assertTrue(waitFor(() -> got.fail != null));
        assertEquals(JUHE_RESULT.SERVER_ERROR.code + ":账号或密码错误", got.fail);
        assertFalse(screen.isFinishing());
        settle();
        assertEquals("200 200 400 500", stages());

        got.fail = null;
        // The juhe gateway is dropped, so the same submit now fails with the NETWORK_ERROR code
        // and any message.
        down("/v1/", JuheGateway.HOSTS);
        try {
            submit(screen, "bob", "second");
            assertTrue(waitFor(() -> got.fail != null));
        } finally {
            JuheGateway.start();
        }
        assertTrue(got.fail, got.fail.startsWith(JUHE_RESULT.NETWORK_ERROR.code + ":"));
        // Waiting here keeps a late gateway call from outliving the test.
        settle();
    }
}
