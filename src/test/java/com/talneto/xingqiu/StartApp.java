/*
 * One test method walks the app screen by screen through AppFlow's helpers, and the steps run in a
 * fixed order: servers and network first, then the launch, the grant, the consent tap and finally
 * the game activity. After each step, show prints the current window's view tree and renders its
 * root view into a bitmap with Robolectric's native graphics, so each PNG holds real pixels.
 */
package com.talneto.xingqiu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norretia.juhesdk.activity.JuheSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Android's part played by Robolectric. Starts the server stand-ins, launches
 * the launcher activity, grants what it asks, taps agree on the consent dialog and follows to the
 * game screen, printing what each screen shows and saving a PNG of each under target/screens/.
 * Not part of the test run: `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppFlow.startServers();
        AppFlow.validatedNetwork();
        JuheSplashActivity splash = AppFlow.launch();
        show("1-splash JuheSplashActivity", splash.getWindow().getDecorView());
        // Reads the most recent permission request the splash activity made, through its
        // Robolectric shadow; this line expects the splash to have asked for permissions by now.
        System.out.println("  asked for: " + String.join(", ", shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        AppFlow.grantAsked(splash);

        Dialog consent = AppFlow.waitForDialog();
        show("2-consent dialog", consent.getWindow().getDecorView());
        AppFlow.tap(consent, "tv_agree");

        Html5WebViewActivity game = AppFlow.openGame(splash);
        // Polls for up to 15000 ms until the game activity reports a URL, so the screenshot and
        // printout come after the page was set.
        AppFlow.waitFor(() -> AppFlow.gameUrl(game) != null, 15000);
        show("3-game Html5WebViewActivity", game.getWindow().getDecorView());
        System.out.println("  game url: " + AppFlow.gameUrl(game));
    }

    private static void show(String name, View root) throws Exception {
        System.out.println("== " + name);
        System.out.print(AppFlow.describe(root));
        // A view that has not been laid out has width or height 0, and createBitmap rejects sizes
        // below 1, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Only the name's first word becomes the file name: "1-splash JuheSplashActivity" gives
        // target/screens/1-splash.png.
        File file = new File("target/screens/" + name.split(" ")[0] + ".png");
        // Creates target/screens on the first run; the result is ignored, since mkdirs returns
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }
}
