// Stand-in for the TapTap login SDK (not served by any registry): a plain sign-in that lets the
// app's code run. With the TapTap app installed it answers a fresh token; without it, an error.
package com.taptap.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class TapLoginHelper {
    private static final String TAPTAP_PACKAGE = "com.taptap";
    private static TapLoginResultCallback callback;

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken accessToken);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    public static void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        final TapLoginResultCallback answer = callback;
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo(TAPTAP_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        final boolean success = installed;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    answer.onLoginSuccess(new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()));
                } else {
                    answer.onLoginError(new AccountGlobalError(AccountGlobalError.NOT_INSTALLED, "TapTap is not installed"));
                }
            }
        });
    }
}
