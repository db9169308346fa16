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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.sdk.JuheSDK;
import com.norretia.juhesdk.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.JuheGateway;
import stubs.StubServer;
import stubs.YofiGateway;

/** Jobs 1, 3, 4, 7 and 8 on the configured YoFi channel (1): init, pay, role data and stages, exit, plain calls. */
@RunWith(RobolectricTestRunner.class)
public class JuheYoFiChannelTest {
    private final JuheTests.Got got = new JuheTests.Got();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        JuheTests.setUp();
        game = JuheTests.activity();
    }

    private void init() throws Exception {
        JuheSDK.init(game, got);
        assertTrue(JuheTests.waitFor(() -> got.ok != null));
    }

    /** Logs in through the juhe layer, playing the YoFi login page's answer; returns the gateway token. */
    private String login() throws Exception {
        JuheTests.Got user = new JuheTests.Got();
        JuheSDK.login(game, user);
        JuheTests.waitFor(() -> YoFiSdkImp.instance().getLoginCallback() != null);
        YoFiSdkImp.instance().getLoginCallback().onLoginSuccess("{\"code\":0,\"accessToken\":\"yofi-at-1\",\"msg\":\"ok\"}");
        assertTrue(JuheTests.waitFor(() -> user.ok != null));
        return JSON.parseObject(user.ok).getString("accessToken");
    }

    private void pay(String amount) throws Exception {
        PayInfo pay = new PayInfo();
        pay.setCpOrderId("cp-77");
        pay.setAmount(amount);
        pay.setProductId("gem60");
        pay.setRoleName("勇者");
        got.fail = null;
        JuheSDK.pay(game, pay, got);
        assertTrue(JuheTests.waitFor(() -> got.fail != null));
    }

    @Test
    public void initReportsStagesAndOffersTheUpdate() throws Exception {
        JuheGateway.latestVersion = "1.2.0";
        init();
        assertTrue(JuheTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        JuheTests.settle();
        assertEquals("100 102", JuheTests.stages());
        assertEquals(CommonUtils.instance().getUniqueID(), JuheTests.sent("sdkStage").get(1).getString("deviceId"));
        assertEquals("1.0.0", JuheTests.sent("checkUpdate").get(0).getString("version"));

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("新版本 1.2.0 已发布", shadowOf(update).getMessage().toString());
        JuheTests.tap(update.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://gateway.example/download/1024/1.2.0.apk", view.getAction() + " " + view.getDataString());

        // a second start offers it again; cancel only closes the dialog
        JuheSDK.init(game, got);
        assertTrue(JuheTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != update));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        JuheTests.tap(again.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(again.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void failedChannelInitReports101AndCurrentVersionShowsNoDialog() throws Exception {
        JuheTests.down("/sdk/api/v1/", "sdk.gateway.vendor.example", "sdktest.gateway.vendor.example");
        try {
            JuheSDK.init(game, got);
            assertTrue(JuheTests.waitFor(() -> got.fail != null));
        } finally {
            YofiGateway.start();
        }
        assertEquals(JUHE_RESULT.INIT_ERROR.code + ":" + JUHE_RESULT.INIT_ERROR.msg, got.fail);
        JuheTests.settle();
        assertEquals("100 101", JuheTests.stages());
        assertEquals(1, JuheTests.sent("checkUpdate").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutValidatedNetworkInitFailsAtOnce() throws Exception {
        JuheTests.network(false);
        JuheSDK.init(game, got);
        assertEquals("-1000:初始化失败", got.fail);
        assertEquals("网络已断开，请连接网络", ShadowToast.getTextOfLatestToast());
        JuheTests.settle();
        assertTrue(StubServer.hits("/v1/").isEmpty());
    }

    @Test
    public void payCreatesTheOrderWithTheHeldToken() throws Exception {
        init();
        pay("6");
        assertEquals(JUHE_RESULT.NETWORK_ERROR.code + ":登录已失效，请重新登录", got.fail);
        assertTrue(got.fail.endsWith(":" + ShadowToast.getTextOfLatestToast()));

        String token = login();
        pay("6");
        JSONObject order = JuheTests.sent("createOrder").get(1);
        assertEquals(token + " [] cp-77 1", order.get("token") + " [" + order.get("platformOrderId") + "] " + order.get("cpOrderId") + " " + order.get("payTypeId"));
        // the channel is asked to bill the gateway's order and goods, and does not take the money
        assertTrue(got.fail, got.fail.contains(":" + JUHE_RESULT.YOFI_ERROR.msg + ":"));
        String billed = StubServer.hits("/sdk/api/v1/pay/order").get(0).body;
        assertTrue(billed, billed.contains("JH1024-") && billed.contains("1.gem60"));

        pay("-1");
        assertEquals(JUHE_RESULT.NETWORK_ERROR.code + ":订单金额或商品错误", got.fail);
    }

    @Test
    public void roleDataAndStagesReachTheGateway() throws Exception {
        init();
        String token = login();
        GameData role = new GameData();
        role.setRoleId("r9");
        role.setRoleName("勇者");
        for (int type = 1; type <= 4; type++) {
            JuheSDK.submitGameData(role, type);
        }
        JuheSDK.gameStage("enterGame");
        JuheTests.settle();
        for (String api : new String[]{"createRole", "roleLogin", "roleLevel"}) {
            JSONObject s = JuheTests.sent(api).get(0);
            assertEquals(token + " 1024 1 " + CommonUtils.instance().getmDeviceId() + " 勇者",
                    s.get("token") + " " + s.get("appId") + " " + s.get("channelId") + " " + s.get("deviceId") + " " + s.get("roleName"));
        }
        assertEquals(2, StubServer.hits("/v1/role").size()); // type 4 sent nothing
        assertEquals("enterGame", JuheTests.sent("gameStage").get(0).getString("stage"));
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("gameStage"));

        JuheTests.channel(0);
        JuheSDK.gameStage("loading");
        assertEquals("gameStage埋点loading成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksFirst() throws Exception {
        init();
        JuheSDK.exitGame();
        JuheTests.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(game.isFinishing());
        JuheSDK.exitGame();
        JuheTests.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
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
        Activity other = JuheTests.activity();
        JuheSDK.onResume(other);
        assertSame(other, YoFiSdkImp.instance().getMainActivity());

        // channel 57 takes its game channel from the DJ tools and has no channel SDK here
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("DJ_CHANNEL", "dj-33");
        JuheTests.channel(57);
        assertEquals("dj-33", JuheSDK.getGameChannelId());
        assertEquals("", JuheSDK.getChannelSDKVersion());
        pay("6");
        assertEquals("-1007:支付失败", got.fail);
        JuheSDK.login(game, got);
        assertEquals(JUHE_RESULT.INIT_ERROR.code + ":" + JUHE_RESULT.INIT_ERROR.msg, got.fail);
        JuheTests.settle();
        assertTrue(StubServer.hits("/v1/").isEmpty());
    }
}
