/*
 * Robolectric tests of JuheSplashActivity's start-up. Each test first resets the SDK singletons
 * and servers through JuheTests.setUp, then launches the splash through a full lifecycle. The
 * tests check the config the first start stores, the request for dangerous permissions and the
 * process kill when one is denied. They also check channel 19's splash, which registers its
 * mAction with Api's listener list, starts Html5WebViewActivity once the main looper idles, and
 * leaves that list when destroyed.
 */
package com.norretia.juhesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.netease.yofun.external.Api;
import com.norretia.juhesdk.JuheTests;
import com.norretia.juhesdk.app.DefaultAppImp;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.sdk.SDKLoader;
import com.talneto.xingqiu.Html5WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;
import java.util.List;

/** Jobs 9 and 6: the app's config and permission check at start, and the MuMu channel's splash. */
@RunWith(RobolectricTestRunner.class)
public class JuheSplashTest {

    @Before
    public void setUp() throws Exception {
        JuheTests.setUp();
    }

    private static ActivityController<JuheSplashActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible, so the permission request
        // and the layout exist when this returns.
        return Robolectric.buildActivity(JuheSplashActivity.class).setup();
    }

    @Test
    public void configIsLoadedOnceAndTheAppLayerPicked() throws Exception {
        SharedPreferences juhe = RuntimeEnvironment.getApplication().getSharedPreferences("Juhe", 0);
        // The four values are what ConfigManager.init stored during JuheTests.setUp; joining them
        // into one string lets a mismatch show all four at once.
        assertEquals("1024 1 juhe-app-key-1024 default", juhe.getInt("JUHE_APPID", 0) + " " + juhe.getInt("JUHE_CHANNEL", 0)
                + " " + juhe.getString("JUHE_APPKEY", "") + " " + juhe.getString("SPLASH_TYPE", ""));
        // a second start keeps what the first stored
        juhe.edit().putInt("JUHE_CHANNEL", 22).commit();
        // A repeated init must keep the stored 22 instead of writing the packaged channel 1 back.
        ConfigManager.instance().init(RuntimeEnvironment.getApplication());
        assertEquals(22, ConfigManager.instance().getJuheChannel());
        // An id the loader maps to no specific SDK layer still yields DefaultAppImp.
        assertTrue(SDKLoader.instance().getApp(22) instanceof DefaultAppImp);
    }

    @Test
    public void splashAsksForMissingDangerousPermissionsAndEndsOnDenial() throws Exception {
        // the platform's definitions, as Android has them (Robolectric has none)
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Robolectric's package manager knows no protection level for these, so without the
        // entries the splash would not treat them as dangerous.
        for (String name : storage) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
        JuheSplashActivity splash = launch().get();
        assertEquals(Arrays.asList(storage), Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        // One grant and one denial: the single denial alone is enough for the process to be
        // killed.
        splash.onRequestPermissionsResult(JuheSplashActivity.REQUEST_PERMISSION_CODE, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // With both permissions already held, a fresh launch has nothing to ask for, so no request
        // is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        JuheSplashActivity next = launch().get();
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void mumuSplashLeadsToTheGameAndQuitExits() throws Exception {
        JuheTests.channel(19);
        // Api's private listeners list is read by reflection to observe that the splash's mAction
        // is added on start and removed on destroy.
        List<?> hub = (List<?>) JuheTests.field(Api.class, "listeners").get(Api.getInstance());
        ActivityController<JuheSplashActivity> controller = launch();
        JuheSplashActivity splash = controller.get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The test takes this background colour of the first content child as the mark of the MuMu
        // layout.
        assertEquals(0xFF00897B, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor()); // the MuMu layout
        assertTrue(hub.contains(splash.mAction));

        // Idling runs the work the splash posted to the main looper, which is what starts the game
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.talneto.xingqiu.Html5WebViewActivity", game.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // this app holds no MuMu SDK: the game screen's init fails and the screen stays up
        ActivityController<Html5WebViewActivity> screen = Robolectric.buildActivity(Html5WebViewActivity.class, game).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());
        screen.pause().stop().destroy();
        controller.pause().stop().destroy();
        // Destroying the splash must unregister its listener.
        assertFalse(hub.contains(splash.mAction));

        controller = launch();
        // A fresh splash is used, since the first one is already destroyed; onQuit(true) must both
        // finish it and kill the process.
        controller.get().mAction.onQuit(true);
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        controller.pause().stop().destroy();
    }
}
