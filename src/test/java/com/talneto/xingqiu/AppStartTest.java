/*
 * End-to-end start of the packaged channel-1 app from the launcher intent. Before each test, the
 * servers start and the network is reported as validated. After launch and the grant of the
 * requested permissions, the consent dialog appears. Agreeing finishes the splash and opens
 * Html5WebViewActivity on a URL carrying the channel and the current time, while disagreeing
 * finishes with nothing started.
 */
package com.talneto.xingqiu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import com.norretia.juhesdk.activity.JuheSplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The launcher as Android starts it: permissions, the channel-1 consent dialog, then the game or the exit. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppFlow.startServers();
        AppFlow.validatedNetwork();
    }

    @Test
    public void agreeOpensTheGameOnItsUrl() throws Exception {
        JuheSplashActivity splash = AppFlow.launch();
        // Contains rather than equals: the test needs only the storage permission to be among
        // those asked.
        assertTrue(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        AppFlow.grantAsked(splash);
        AppFlow.tap(AppFlow.waitForDialog(), "tv_agree");
        assertTrue(splash.isFinishing());
        assertEquals(Html5WebViewActivity.class.getName(),
                shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());

        Html5WebViewActivity game = AppFlow.openGame(splash);
        // Seconds since the epoch, taken before the game screen loads, for comparison with the
        // URL's round.
        long before = System.currentTimeMillis() / 1000;
        assertTrue(AppFlow.waitFor(() -> AppFlow.gameUrl(game) != null, 15000));
        String url = AppFlow.gameUrl(game);
        String prefix = "https://game.example/index.html?v=1&channelid=10086&round=";
        assertTrue(url, url.startsWith(prefix));
        // The round is read as epoch seconds and may differ by under 30, e.g. before 1000 and
        // round 1012 passes.
        long round = Long.parseLong(url.substring(prefix.length()));
        assertTrue(Math.abs(round - before) < 30);
    }

    @Test
    public void disagreeExitsAndStartsNothing() throws Exception {
        JuheSplashActivity splash = AppFlow.launch();
        AppFlow.grantAsked(splash);
        Dialog consent = AppFlow.waitForDialog();
        AppFlow.tap(consent, "tv_noagree");
        assertTrue(splash.isFinishing());
        assertEquals(false, consent.isShowing());
        // A null next intent means the splash started no activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
