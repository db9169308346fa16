/*
 * Implements the channel interface with the least a channel can do. Splash and init report success
 * at once, and login hands off to JuheDemoLoginActivity through a static callback. pay and
 * getServerState fail with JUHE_RESULT.INIT_ERROR's code, exitGame passes on to JuHeToolUtils, and
 * every other hook does nothing. mActivity holds the last activity seen by init or login, and
 * exitGame hands it on.
 */
package com.norretia.juhesdk.middle.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norretia.juhesdk.activity.JuheDemoLoginActivity;
import com.norretia.juhesdk.interfaces.ISDKApi;
import com.norretia.juhesdk.interfaces.JuheDemoOnLoginSuccess;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.OnLoginCallback;
import com.norretia.juhesdk.utils.JuHeToolUtils;

import org.json.JSONObject;

/**
 * 渠道0及未配置渠道使用的演示渠道：登录走 JuheDemoLoginActivity 的账号密码登录，没有渠道支付。
 */
public class DefaultImp implements ISDKApi {
    /**
     * Null until init or login runs, so exitGame called before either of them passes null.
     */
    private Activity mActivity;

    @Override
    public void initSplashChannel(IFlashCallback callback, Activity activity) {
        // There is nothing to prepare, so the callback runs synchronously, before this method
        // returns.
        callback.onSuccess("success");
    }

    @Override
    public void init(Activity activity, IFlashCallback callback, Bundle bundle) {
        this.mActivity = activity;
        callback.onSuccess("success");
    }

    @Override
    public void login(Activity activity, final OnLoginCallback callback) {
        this.mActivity = activity;
        // 登录页的结果原样转给游戏，成功时为JSON字符串
        JuheDemoLoginActivity.loginSuccessCallBack = new JuheDemoOnLoginSuccess() {
            @Override
            public void onLoginSuccess(JSONObject data) {
                callback.onLoginSuccess(data.toString());
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                callback.onLoginFailed(code, msg);
            }
        };
        Intent intent = new Intent(activity, JuheDemoLoginActivity.class);
        // Appending an empty string makes the channel number a String extra, so the page must read
        // it with getStringExtra.
        intent.putExtra("channelId", ConfigManager.instance().getJuheChannel() + "");
        // startActivity returns at once; the result arrives later through the callback above.
        activity.startActivity(intent);
    }

    @Override
    public void pay(Context context, PayInfo payInfo, IFlashCallback callback) {
        // Fails synchronously: the callback runs before pay returns.
        callback.onFailed(JUHE_RESULT.INIT_ERROR.code, "演示渠道不支持支付");
    }

    @Override
    public void exitGame() {
        JuHeToolUtils.juHeExitGame(mActivity);
    }

    @Override
    public void getServerState(Activity activity, IFlashCallback callback) {
        // Also fails synchronously, with the same code as pay.
        callback.onFailed(JUHE_RESULT.INIT_ERROR.code, "演示渠道没有服务器状态");
    }

    /**
     * The remaining hooks are empty, so calling them has no effect for this channel.
     */
    @Override
    public void switchAccount(Activity activity) {
    }

    @Override
    public void submitGameData(GameData gameData, int type) {
    }

    @Override
    public void showContact(String roleId, String roleName, String serverId, String serverName) {
    }

    @Override
    public void showUserCenter() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onBackPressed(Activity activity) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
