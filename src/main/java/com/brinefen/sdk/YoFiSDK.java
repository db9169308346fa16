/*
 * Static facade over the single YoFiSdkImp instance: each method forwards its arguments unchanged,
 * so whatever one call stores (the activity, the login callback, the session token) is what the
 * next call sees. init must have succeeded before login, pay and the other gateway calls, since
 * they read the parameters and config it loads.
 */
package com.brinefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.data.GameData;
import com.brinefen.sdk.imp.middle.data.PayInfo;

/**
 * Static entry of the YoFi SDK; the work is done by YoFiSdkImp.
 */
public class YoFiSDK {

    public static void init(Activity activity, boolean isPortrait, IFlashCallback callback) {
        YoFiSdkImp.instance().init(activity, isPortrait, callback);
    }

    public static void login(Activity activity, OnLoginCallback callback) {
        YoFiSdkImp.instance().login(activity, callback);
    }

    /**
     * Requires an earlier login, since it ends by calling the stored login callback; it also
     * records the logout, so the next login page is told about it.
     */
    public static void logout() {
        YoFiSdkImp.instance().logout();
    }

    public static void pay(Context context, PayInfo payInfo, IFlashCallback callback) {
        YoFiSdkImp.instance().pay(context, payInfo, callback);
    }

    public static void getServerState(Activity activity, IFlashCallback callback) {
        YoFiSdkImp.instance().getServerState(activity, callback);
    }

    public static void submitGameData(GameData gameData, int type) {
        YoFiSdkImp.instance().submitGameData(gameData, type);
    }

    /**
     * Call these from the game activity's own onResume and onPause: they show and hide the float
     * button and keep the stored activity current.
     */
    public static void onResume(Activity activity) {
        YoFiSdkImp.instance().onResume(activity);
    }

    public static void onPause(Activity activity) {
        YoFiSdkImp.instance().onPause(activity);
    }

    public static void showContact(String roleId, String roleName, String serverId, String serverName) {
        YoFiSdkImp.instance().showContact(roleId, roleName, serverId, serverName);
    }

    public static void showUserCenter() {
        YoFiSdkImp.instance().showUserCenter();
    }

    public static String getVersion() {
        return YoFiSdkImp.instance().getVersion();
    }

    public static String getOaid() {
        return YoFiSdkImp.instance().getOaid();
    }

    public static void tapTapOpenReview() {
        YoFiSdkImp.instance().tapTapOpenReview();
    }

    public static void execute(Activity activity, Intent intent, IFlashCallback callback) {
        YoFiSdkImp.instance().execute(activity, intent, callback);
    }
}
