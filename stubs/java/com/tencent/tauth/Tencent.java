// Stand-in for the QQ login SDK (not served by any registry): a plain sign-in that lets the app's
// code run. Login asks the installed QQ app for a token (an activity result) and hands its answer
// to the listener; the session holds the token until it expires.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_LOGIN = 11101;
    private static Tencent instance;
    private final String appId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        instance = new Tencent(appId);
        return instance;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setPackage(QQ_PACKAGE);
        intent.putExtra("client_id", appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    /**
     * QQ's answer: RESULT_OK with access_token (and expires_in seconds) completes, any other
     * result cancels, an answer without a token is an error.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        String token = data.getStringExtra("access_token");
        if (token == null || token.isEmpty()) {
            listener.onError(new UiError(-1, "QQ answered no token", data.getStringExtra("error")));
            return true;
        }
        long expiresIn = data.getLongExtra("expires_in", 7776000L);
        try {
            JSONObject response = new JSONObject();
            response.put("access_token", token);
            response.put("openid", data.getStringExtra("openid"));
            response.put("expires_in", expiresIn);
            if (instance != null) {
                instance.accessToken = token;
                instance.expiresAt = System.currentTimeMillis() + expiresIn * 1000;
            }
            listener.onComplete(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-2, e.getMessage(), null));
        }
        return true;
    }
}
