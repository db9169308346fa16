package com.norretia.juhesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norretia.juhesdk.activity.JuheDemoLoginActivity;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.sdk.JuheSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.JuheGateway;

/** Jobs 2 and 5: JuheSDK.login on the demo channel (0), through JuheDemoLoginActivity and the gateway. */
@RunWith(RobolectricTestRunner.class)
public class JuheLoginTest {
    private final JuheTests.Got got = new JuheTests.Got();

    @Before
    public void setUp() throws Exception {
        JuheTests.setUp();
        JuheTests.channel(0);
    }

    /** Starts the login as the game does and opens the demo screen it asks for. */
    private JuheDemoLoginActivity openLogin() {
        Activity game = JuheTests.activity();
        JuheSDK.login(game, got);
        return Robolectric.buildActivity(JuheDemoLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static void submit(Activity screen, String name, String password) {
        ((TextView) screen.findViewById(id(screen, "login_name_editText"))).setText(name);
        ((TextView) screen.findViewById(id(screen, "password_editText"))).setText(password);
        JuheTests.tap(screen.findViewById(id(screen, "login_action_btn")));
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    @Test
    public void demoLoginReportsTheGatewayUser() throws Exception {
        JuheDemoLoginActivity screen = openLogin();
        submit(screen, "alice", "s3cret");
        assertTrue(JuheTests.waitFor(() -> got.ok != null));
        JSONObject user = JSON.parseObject(got.ok);
        assertEquals("alice 0 登录成功 0", user.get("userName") + " " + user.get("code") + " " + user.get("msg") + " " + user.get("channelId"));
        assertFalse(user.getString("userId").isEmpty());
        assertEquals(36, user.getString("accessToken").length());
        assertTrue(screen.isFinishing());
        JuheTests.settle();
        assertEquals("200 500", JuheTests.stages());
    }

    @Test
    public void demoLoginMistakesAndFailures() throws Exception {
        JuheDemoLoginActivity screen = openLogin();
        submit(screen, "  ", "pw");
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        submit(screen, "bob", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        JuheTests.settle();
        assertTrue(JuheTests.sent("login").isEmpty());

        submit(screen, "bob", "first");
        assertTrue(JuheTests.waitFor(() -> got.ok != null));
        screen = openLogin();
        submit(screen, "bob", "second");
        assertTrue(JuheTests.waitFor(() -> got.fail != null));
        assertEquals(JUHE_RESULT.SERVER_ERROR.code + ":账号或密码错误", got.fail);
        assertFalse(screen.isFinishing());
        JuheTests.settle();
        assertEquals("200 200 400 500", JuheTests.stages());

        got.fail = null;
        JuheTests.down("/v1/", JuheGateway.HOSTS);
        try {
            submit(screen, "bob", "second");
            assertTrue(JuheTests.waitFor(() -> got.fail != null));
        } finally {
            JuheGateway.start();
        }
        assertTrue(got.fail, got.fail.startsWith(JUHE_RESULT.NETWORK_ERROR.code + ":"));
    }
}
