/*
 * Drives an app start the way the host and Android would, and is shared by the start tests.
 * Servers and a validated network are set up first. launch then registers the storage permissions
 * as dangerous and builds the splash from the package's launcher intent. grantAsked answers
 * whatever the splash requested. waitFor and waitForDialog poll the main looper while background
 * work finishes, tap clicks a dialog view by its id name, and openGame builds the activity from
 * the splash's next started intent. gameUrl and describe read back what the game screen loaded and
 * what a window shows.
 */
package com.talneto.xingqiu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norretia.juhesdk.activity.JuheSplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.GamePages;
import stubs.JuheGateway;
import stubs.YofiGateway;

/** The host's part of a start: launch, grant what is asked, wait, tap; shared by the start test and StartApp. */
final class AppFlow {
    private AppFlow() {
    }

    static void startServers() throws Exception {
        JuheGateway.start();
        YofiGateway.start();
        // GamePages serves the game's files, in addition to the two gateways.
        GamePages.start();
    }

    /** The network as Android reports it once it is validated. */
    static void validatedNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Both capabilities are set, so the app sees a network that is up and validated.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The platform's dangerous permissions the manifest declares, as Android knows them. */
    static void platformPermissions() {
        // Robolectric has no definitions for these, so registering them as dangerous is what makes
        // the splash request them at runtime.
        for (String name : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        }
    }

    /**
     * platformPermissions runs before the activity is built, because setup() already performs the
     * permission check; the launcher intent gives the splash the intent Android would deliver.
     */
    static JuheSplashActivity launch() {
        platformPermissions();
        return Robolectric.buildActivity(JuheSplashActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().get();
    }

    /** Grants the permissions the activity asked for and answers it as the system does. */
    static void grantAsked(Activity activity) {
        // When nothing was asked, the array is empty, so the grant does nothing and no result is
        // delivered.
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? new String[0]
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        if (asked.length > 0) {
            // Taking the permission screen's intent off the queue lets a later
            // getNextStartedActivity return what the splash itself starts.
            shadowOf(activity).getNextStartedActivity(); // the system's permission screen
            activity.onRequestPermissionsResult(JuheSplashActivity.REQUEST_PERMISSION_CODE, asked, results);
        }
    }

    /**
     * Each round idles the main looper to run posted tasks, checks the condition, then sleeps 50
     * ms so background threads such as stub server calls can move on. It returns false once the
     * deadline passes; with 10000 ms that is at most about 200 rounds.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static Dialog waitForDialog() throws InterruptedException {
        // The boolean from waitFor is not checked: on timeout the latest dialog is still returned,
        // and it may be null or hidden.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, String idName) {
        Context c = dialog.getContext();
        // The id is looked up by name in the dialog's package, so callers pass names such as
        // "tv_agree" rather than R constants.
        dialog.findViewById(c.getResources().getIdentifier(idName, "id", c.getPackageName())).performClick();
        // Idling lets work the click listener posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Html5WebViewActivity openGame(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(Html5WebViewActivity.class, next).setup().get();
    }

    /** The url the game's X5 WebView was last asked to load, or null. */
    static String gameUrl(Html5WebViewActivity game) {
        com.tencent.smtt.sdk.WebView x5 = game.findViewById(R.id.wv_pay);
        // The X5 WebView wraps a platform WebView returned by getView(), and that view's shadow
        // records each loadUrl.
        return shadowOf((android.webkit.WebView) x5.getView()).getLastLoadedUrl();
    }

    /** What a person sees: the visible texts and images of a window, one per line. */
    static String describe(View view) {
        // Each line is indented and newline-terminated, for example "  image: 90x160" for a 90 by
        // 160 image view.
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    /**
     * The walk is depth-first: a view's own line comes before its children's lines.
     */
    private static void describe(View view, StringBuilder out) {
        // Returning here also skips every child, since a hidden group hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text and ImageViews without a drawable add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append("  image: ").append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        } else if (view instanceof android.webkit.WebView) {
            out.append("  web page: ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl()).append('\n');
        }
        // A platform WebView is also a ViewGroup, so its children are walked after its page line.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
