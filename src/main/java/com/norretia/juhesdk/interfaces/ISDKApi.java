/*
 * Contract that every channel integration implements so the game calls one API for init, login,
 * pay, role reporting, account UI and Activity lifecycle forwarding. Results arrive asynchronously
 * through IFlashCallback and OnLoginCallback rather than as return values. A few members have
 * defaults (empty strings or empty bodies), so an implementation overrides those only when its
 * channel supports them. The remaining abstract members must be implemented, even with empty
 * bodies.
 */
package com.norretia.juhesdk.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.OnLoginCallback;

/**
 * SDK接口类
 */
public interface ISDKApi {

    /**
     * 初始化各渠道的框架
     */
    void initSplashChannel(IFlashCallback callback,Activity activity);

    /**
     * 初始化SDK
     */
    void init(Activity activity, IFlashCallback callback,Bundle bundle);

    /**
     * 登录
     */
    void login(Activity activity,OnLoginCallback callback);


    /**
     * 支付
     * @param context
     * @param payInfo
     * @param callback
     */
    void pay(Context context, PayInfo payInfo, IFlashCallback callback);

    /**
     * 退出游戏
     */
    void exitGame();

    /**
     * 服务状态
     * @param activity
     * @param callback
     */
    void getServerState(Activity activity, IFlashCallback callback);

    /**
     * 切换账号,将重新登录的接口暴露给游戏方
     * @param activity
     */
    void switchAccount(Activity activity);

    /**
     * 提交游戏角色信息给渠道
     * @param gameData
     */
    void submitGameData(GameData gameData,int type);

    /**
     * 显示联系人
     * @param roleId
     * @param roleName
     * @param serverId
     * @param serverName
     */
    void showContact(String roleId, String roleName, String serverId, String serverName);
    /**
     * 显示用户中心
     */
    void showUserCenter();

    /**
     * 返回当前SDK版本名
     * @return
     */
    default String getChannelSDKVersion() {
        // An implementation that does not override this reports an empty string as its version.
        return "";
    }

    /**
     * 返回手机唯一标识
     * @return
     */
    default String getOaid() {
        // Returns an empty string unless overridden, so callers cannot tell "no identifier" from
        // "not supported".
        return "";
    }

    /**
     * 显示TapTap评论
     */
    default void tapTapOpenReview(){

    }

    /**
     * 登出
     */
    void logout();
    //---------------Activity的生命周期函数-------------

    default void onAttachedToWindow() {
    }
    /**
     * These window and state hooks default to no-ops, so a channel that needs none of them can
     * ignore them.
     */
    default void onWindowFocusChanged(boolean hasFocus) {
    }
    default void onRestoreInstanceState( Bundle savedInstanceState) {
    }
    default void onSaveInstanceState( Bundle outState) {
    }
    default void onConfigurationChanged( Configuration newConfig) {
    }
    default void finish() {
    }

    /**
     * From here on the lifecycle methods are abstract, so each implementation must define them,
     * even if only with an empty body.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Unlike the permission result above, this one also receives the Activity the result was
     * delivered to.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onStart(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onPause(Activity activity);
    void onRestart(Activity activity);
    void onDestroy(Activity activity);

    void onBackPressed(Activity activity);

    /**
     * The only lifecycle hook without an Activity parameter, so an implementation that needs one
     * has to use an Activity it stored earlier.
     */
    void onNewIntent(Intent intent);
}
