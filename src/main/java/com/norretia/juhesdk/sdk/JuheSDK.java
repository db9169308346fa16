/*
 * Static entry point a game calls for every channel operation: each method fetches the loaded
 * channel SDK from SDKLoader and forwards to it. When no SDK is loaded, each method does nothing,
 * returns an empty string or fails the callback. init must run first: it needs JuHeApplication to
 * have started, stores the activity in CommonUtils and needs a validated network. It then starts
 * the channel init and an update check one after the other. login and init wrap the caller's
 * callback so LittleApiImp.sdkStage reports are sent before each result is passed on.
 */
package com.norretia.juhesdk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.norretia.juhesdk.app.JuHeApplication;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.middle.manager.LittleApiImp;
import com.norretia.juhesdk.middle.view.CheckUpdateView;
import com.norretia.juhesdk.utils.CommonUtils;
import com.norretia.juhesdk.utils.JuHeToolUtils;
import com.norretia.juhesdk.web.WebAPICallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合SDK的静态调用入口
 */
public class JuheSDK {

    private static final String TAG = "juhesdk_tag";

    /**
     * 注销
     */
    public static void logout() {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().logout();
    }

    /**
     * 登陆，登陆开始、成功、失败时分别上报SDK阶段
     */
    public static void login(final Activity activity, final OnLoginCallback cb) {
        // Without a loaded SDK the caller gets INIT_ERROR at once, on the calling thread, and no
        // stage is reported.
        if (SDKLoader.instance().getSDK() == null) {
            cb.onLoginFailed(JUHE_RESULT.INIT_ERROR.code, JUHE_RESULT.INIT_ERROR.msg);
        } else {
            // 上报：开始登陆
            LittleApiImp.sdkStage(activity, 200, true);

            // The caller's callback is wrapped so stage 500 (success) or 400 (failure) is reported
            // before the result is forwarded. Logout and new-message events pass straight through
            // without a report.
            SDKLoader.instance().getSDK().login(activity, new OnLoginCallback() {
                @Override
                public void onLoginSuccess(String json) {
                    LittleApiImp.sdkStage(activity, 500, true);
                    cb.onLoginSuccess(json);
                }

                @Override
                public void onLoginFailed(int code, String msg) {
                    LittleApiImp.sdkStage(activity, 400, true);
                    cb.onLoginFailed(code, msg);
                }

                @Override
                public void onLogoutSuccess(String json) {
                    cb.onLogoutSuccess(json);
                }

                @Override
                public void onHaveNewMessages() {
                    cb.onHaveNewMessages();
                }
            });
        }
    }

    /**
     * 初始化，使用空的Bundle参数
     */
    public static void init(final Activity activity, final IFlashCallback callback) {
        // Delegates with a fresh empty Bundle, so the channel SDK gets a non-null params object
        // when this overload is used.
        init(activity, callback, new Bundle());
    }

    /**
     * 初始化方法
     */
    public static void init(final Activity activity, final IFlashCallback callback, final Bundle params) {
        // 判断JuheApplication是否启动
        if (!JuHeApplication.hasInJuHeApplication) {
            // Fails with -1 before CommonUtils, the network or the channel SDK are touched, so
            // nothing else is set up when the application class has not run.
            JuHeToolUtils.juHeToast(activity, "JuHeApplication未启动，初始化失败");
            callback.onFailed(-1, "app init failed");
            return;
        }

        // 公共方法，初始化一些常用的数据
        CommonUtils commonUtils = CommonUtils.instance();
        // Stores the activity in the CommonUtils singleton; gameStage later reads it to decide
        // whether to show its toast.
        commonUtils.init(activity);

        // 无网络情况下，init直接失败
        if (commonUtils.isNetWorkActive()) {
            // Channel and app id come from ConfigManager; the channel also decides in
            // extractedInit whether a device id is read.
            int juheChannel = ConfigManager.instance().getJuheChannel();
            int appId = ConfigManager.instance().getAppId();
            // appPackageVersion
            String versionName = commonUtils.getAppVersionName();

            // Channel init and the update check below are both started without waiting on each
            // other. The init callback may come before, after or without any update dialog.
            extractedInit(activity, callback, params, juheChannel);

            // 检查更新，需要更新时弹出更新界面
            LittleApiImp.checkUpdate(appId, juheChannel, versionName, new WebAPICallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Expects a response shaped like {data:{need, url, content?}}. A missing
                        // data, need or url throws JSONException, which is only printed, so no
                        // dialog is shown and init is unaffected.
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        int isNeedUpdate = dataObject.getInt("need");
                        // Any non-zero need opens the dialog, and the same value is handed on
                        // through setNeedUpdate, so the dialog decides how each value behaves.
                        if (isNeedUpdate != 0) {
                            // 获取更新地址
                            String url = dataObject.getString("url");
                            String content = dataObject.has("content") ? dataObject.getString("content") : "";

                            CheckUpdateView updateDialog = new CheckUpdateView(activity,
                                    new CheckUpdateCallback() {
                                        // Cancelling the update dialog triggers nothing here.
                                        @Override
                                        public void onCancelClick(String msg) {
                                        }
                                    });
                            updateDialog.setNeedUpdate(isNeedUpdate);
                            updateDialog.setDownLoadUrl(url);
                            updateDialog.setUpdateContent(content);
                            updateDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // A failed update check is ignored and never reaches the init callback.
                @Override
                public void onFailure(int errorCode, String errorMsg) {
                }
            });
        } else {
            // With no validated network, only the toast and the -1000 failure happen; channel init
            // and the update check are never started.
            Log.v(TAG, "network is bad");
            JuHeToolUtils.juHeToast(activity, "网络已断开，请连接网络");
            callback.onFailed(-1000, "初始化失败");
        }
    }

    /**
     * 调用渠道SDK的初始化，并上报初始化阶段
     *
     * @param activity    上下文
     * @param cb          回调
     * @param params      初始化参数
     * @param juheChannel 聚合渠道，渠道35不获取设备标识
     */
    private static void extractedInit(final Activity activity, final IFlashCallback cb, final Bundle params, int juheChannel) {
        // Only juhe channel 35 skips the device id; the same flag is passed to every sdkStage
        // report sent from init.
        final boolean needDeviceId = juheChannel != 35;
        // Fails with INIT_ERROR without reporting any stage.
        if (SDKLoader.instance().getSDK() == null) {
            cb.onFailed(JUHE_RESULT.INIT_ERROR.code, JUHE_RESULT.INIT_ERROR.msg);
            return;
        }

        SDKLoader.instance().getSDK().init(activity, new IFlashCallback() {
            @Override
            public void onSuccess(String data) {
                // 初始化成功后设置设备标识
                if (needDeviceId) {
                    // The id is stored in CommonUtils before the stage reports below are sent.
                    CommonUtils.instance().setmDeviceId(CommonUtils.instance().getUniqueID());
                }

                // Success reports 100 then 102, and failure reports 100 then 101, always before
                // the caller's callback runs.
                LittleApiImp.sdkStage(activity, 100, needDeviceId);
                LittleApiImp.sdkStage(activity, 102, needDeviceId);
                cb.onSuccess(data);
            }

            @Override
            public void onFailed(int code, String msg) {
                LittleApiImp.sdkStage(activity, 100, needDeviceId);
                LittleApiImp.sdkStage(activity, 101, needDeviceId);
                cb.onFailed(code, msg);
            }
        }, params);
    }

    /**
     * 支付方法
     */
    public static void pay(Context context, PayInfo payInfo,
                           IFlashCallback callback) {
        // Unlike login and init, a missing SDK gives the fixed code -1007 rather than INIT_ERROR.
        if (SDKLoader.instance().getSDK() == null) {
            callback.onFailed(-1007, "支付失败");
        } else {
            SDKLoader.instance().getSDK().pay(context, payInfo, callback);
        }
    }


    /**
     * 获取服务器状态
     */
    public static void getServerState(Activity activity, IFlashCallback callback) {
        // Uses the same -1007 code as pay when no SDK is loaded.
        if (SDKLoader.instance().getSDK() == null) {
            callback.onFailed(-1007, "获取状态失败");
        } else {
            SDKLoader.instance().getSDK().getServerState(activity, callback);
        }
    }

    /**
     * 提交游戏角色数据
     */
    public static void submitGameData(GameData data, int type) {
        // Silently dropped when no SDK is loaded; the type value is passed through unchanged.
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().submitGameData(data, type);
    }

    /**
     * 关键阶段埋点
     *
     * @param stage 阶段标识
     */
    public static void gameStage(String stage) {
        // The toast needs both an activity stored by init and juhe channel 0. The stage is sent to
        // LittleApiImp in every case, even if init never ran.
        if (CommonUtils.instance().getActivityContext() != null &&
                ConfigManager.instance().getJuheChannel() == 0) {
            // 渠道为0时提示埋点成功
            Toast.makeText(CommonUtils.instance().getActivityContext(),
                    "gameStage埋点" + stage + "成功！", Toast.LENGTH_SHORT).show();
        }
        LittleApiImp.gameStage(stage);
    }

    /**
     * 退出游戏方法
     */
    public static void exitGame() {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().exitGame();
    }

    /**
     * Activity 生命周期函数
     */
    public static void onStart(Activity activity) {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().onStart(activity);
    }

    /**
     * Each lifecycle forwarder here is a no-op while SDKLoader has no SDK, so the activity can
     * call them unconditionally.
     */
    public static void onRestart(Activity activity) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onRestart(activity);
    }

    public static void onPause(Activity activity) {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().onPause(activity);
    }

    public static void onResume(Activity activity) {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().onResume(activity);
    }

    public static void onStop(Activity activity) {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().onStop(activity);
    }

    public static void onBackPressed(Activity activity) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onBackPressed(activity);
    }

    public static void onDestroy(Activity activity) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onDestroy(activity);
    }

    public static void onNewIntent(Intent intent) {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().onNewIntent(intent);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onActivityResult(activity, requestCode, resultCode, intent);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onConfigurationChanged(newConfig);
    }

    public static void finish() {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().finish();
    }

    public static void onAttachedToWindow() {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().onAttachedToWindow();
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onWindowFocusChanged(hasFocus);
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onSaveInstanceState(outState);
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 显示客服界面
     */
    public static void showContact(String roleId, String roleName, String serverId, String serverName) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().showContact(roleId, roleName, serverId, serverName);
    }

    /**
     * 显示个人中心
     */
    public static void showUserCenter() {
        if (SDKLoader.instance().getSDK() != null) SDKLoader.instance().getSDK().showUserCenter();
    }

    /**
     * 切换账号
     */
    public static void switchAccount(Activity activity) {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().switchAccount(activity);
    }

    /**
     * 获取oaid
     */
    public static String getOaid() {
        // Falls back to an empty string when no SDK is loaded; otherwise the SDK's own value is
        // returned as is.
        if (SDKLoader.instance().getSDK() != null) return SDKLoader.instance().getSDK().getOaid();
        return "";
    }

    /**
     * 获取渠道SDK版本
     */
    public static String getChannelSDKVersion() {
        if (SDKLoader.instance().getSDK() != null)
            return SDKLoader.instance().getSDK().getChannelSDKVersion();
        return "";
    }

    /**
     * 获取App渠道
     */
    @Deprecated
    public static String getChannelId() {
        // Reads the "channel" string resource through CommonUtils, which turns any lookup failure
        // into an empty string.
        return CommonUtils.instance().getChannelId();
    }

    /**
     * 获取游戏渠道
     */
    public static String getGameChannelId() {
        return CommonUtils.instance().getGameChannelId();
    }

    /**
     * 读取当前App中名为strparam的字符串资源，失败时返回空字符串
     */
    public static String getExtrasParameters(Activity activity, String strparam) {
        try {
            // getIdentifier returns 0 for an unknown name and getString(0) then throws. So a
            // strparam "foo" with no string resource of that name returns "".
            return activity.getResources().getString(activity.getResources().getIdentifier(strparam, "string", activity.getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Forwarded like the other channel calls; nothing is returned and nothing happens without an
     * SDK.
     */
    public static void tapTapOpenReview() {
        if (SDKLoader.instance().getSDK() != null)
            SDKLoader.instance().getSDK().tapTapOpenReview();
    }

    /**
     * 获取app显示版本
     */
    public static String getAppPackageVersion() {
        // Version and package values come from the JuHeApplication context, so they do not need
        // init to have stored an activity.
        return CommonUtils.instance().getAppVersionName();
    }

    /**
     * 获取app内部版本
     */
    public static String getAppPackageBuild() {
        return CommonUtils.instance().getAppVersionCode();
    }

    /**
     * 获取app当前环境下包名
     */
    public static String getAppPackageName() {
        return CommonUtils.instance().getPackageName();
    }

}
