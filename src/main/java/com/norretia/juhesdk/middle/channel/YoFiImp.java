/*
 * Adapts the YoFiSDK library to the ISDKApi contract. Login runs in two stages: YoFiSDK login
 * returns a channel accessToken, LittleApiImp.juheLogin exchanges it on the aggregate server, and
 * the server token is kept in mAccessToken. The login result goes to the game as a
 * fastjson-serialized JuHeLoginData. pay and submitGameData later send mAccessToken with their
 * requests, and init, login, toasts and the exit dialog share mActivity. Of the lifecycle hooks,
 * only onResume and onPause reach YoFiSDK.
 */
package com.norretia.juhesdk.middle.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.norretia.juhesdk.interfaces.ISDKApi;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.JuHeLoginData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.middle.manager.LittleApiImp;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.OnLoginCallback;
import com.norretia.juhesdk.utils.JuHeToolUtils;
import com.norretia.juhesdk.web.WebAPICallback;
import com.brinefen.sdk.YoFiSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class YoFiImp implements ISDKApi {
    /**
     * Set by init and by login, whichever ran last, and null until one of them runs; toasts,
     * exitGame, submitGameData and the inner dialog all use it.
     */
    private Activity mActivity;
    /**
     * Starts empty and changes only when a login response's data contains "token"; pay and
     * submitGameData send whatever it holds at that moment.
     */
    private String mAccessToken = "";
    /**
     * Fixed at 1 and written into every JuHeLoginData; nothing in this class assigns it again.
     */
    private int channelId = 1;
    /**
     * Replaced on each login call; the listener registered in doLogin keeps forwarding logout and
     * new-message events to whichever callback is stored here.
     */
    OnLoginCallback mLoginCallback;
    /**
     * Kept in a field because initSdk runs later, possibly from the dialog's agree button, and
     * reports through it.
     */
    IFlashCallback initCb;

    @Override
    public void login(Activity activity, OnLoginCallback callback) {
        this.mActivity = activity;
        this.mLoginCallback = callback;
        Log.d("yofiImp","begin login");
        // runOnUiThread runs doLogin at once when already on the main thread and otherwise queues
        // it there, so login may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 doLogin();
            }
        });

    }

    private void doLogin() {
        YoFiSDK.login(mActivity, new com.brinefen.sdk.OnLoginCallback() {
            @Override
            public void onLoginSuccess(String msg) {
                Log.v("yofiImp", msg);
                try {
                    // The channel's success message must be JSON with an accessToken key;
                    // otherwise the JSONException falls to the outer catch and the game gets
                    // JSON_EXCEPTION.
                    JSONObject jsonData = new JSONObject(msg);
                    String accessToken = jsonData.getString("accessToken");
                    // The token is re-wrapped as {"accessToken": token} and passed to juheLogin as
                    // a string; the inner catch guards only this put.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("accessToken", accessToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int appId = ConfigManager.instance().getAppId();
                    LittleApiImp.juheLogin(appId, ConfigManager.instance().getJuheChannel(), object.toString(), null, null, new WebAPICallback() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            Log.v("yofiImp", obj.toString());
                            JSONObject loginJson = new JSONObject();
                            try {
                                // Expected reply shape, traced:
                                // {"code":0,"msg":"ok","data":{"token":"t1","channelUserName":"u","channelUserId":"42"}}
                                // stores t1 in mAccessToken and reports userName u, userId 42,
                                // channelId 1. A missing token keeps the previous mAccessToken,
                                // while a missing user name or id throws into the catch below.
                                int code = obj.getInt("code");
                                String msg = obj.getString("msg");
                                Log.v("JuheSdkImp", msg);
                                if (code == 0) {
                                    JSONObject jb = obj.getJSONObject("data");
                                    if (jb.has("token")) {
                                        mAccessToken = jb.getString("token");
                                    }
                                    String juheUserName = jb.getString("channelUserName");
                                    String juheUserId = jb.getString("channelUserId");
                                    JuHeLoginData loginData = new JuHeLoginData();
                                    loginData.setAccessToken(mAccessToken);
                                    loginData.setCode(code);
                                    loginData.setMsg(msg);
                                    loginData.setUserName(juheUserName);
                                    loginData.setUserId(juheUserId);
                                    loginData.setChannelId(channelId);
                                    mLoginCallback.onLoginSuccess(JSON.toJSONString(loginData));
                                } else {
                                    // For a nonzero code the toast is posted to the UI thread, so
                                    // it works whichever thread delivers this callback; the game
                                    // still gets SERVER_ERROR with the server's msg.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            JuHeToolUtils.juHeToast(mActivity,msg);
                                        }
                                    });

                                    mLoginCallback.onLoginFailed(JUHE_RESULT.SERVER_ERROR.code, msg);
                                }
                            }catch (JSONException e){
                                e.printStackTrace();
                                mLoginCallback.onLoginFailed(JUHE_RESULT.JSON_EXCEPTION.code,JUHE_RESULT.JSON_EXCEPTION.msg);
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            Log.d("JuheSDKLogin","=============="+message+code+"    "+appId);
                            // A transport failure keeps the server's message but replaces its code
                            // with NETWORK_ERROR.
                            mLoginCallback.onLoginFailed(JUHE_RESULT.NETWORK_ERROR.code, message);
                        }
                    });

                }catch (JSONException e){
                    e.printStackTrace();
                    mLoginCallback.onLoginFailed(JUHE_RESULT.JSON_EXCEPTION.code,JUHE_RESULT.JSON_EXCEPTION.msg);
                }
            }

            @Override
            public void onLoginFailed(int errorCode) {
                // The channel's errorCode is dropped, so any YoFi login failure reaches the game
                // as NETWORK_ERROR with its stock message.
                mLoginCallback.onLoginFailed(JUHE_RESULT.NETWORK_ERROR.code, JUHE_RESULT.NETWORK_ERROR.msg);
            }

            @Override
            public void onLogoutSuccess(String msg) {
                Log.d("yofiImp", "onLogoutSuccess: yofi_logout_success");
                // Handler() binds to the calling thread's Looper, and a zero delay posts the
                // callback to run after the current message instead of inline. The calling thread
                // must have a Looper, or the Handler constructor throws.
                new Handler().postDelayed(new Runnable(){
                    public void run() {
                        System.out.println("---------->我是handler的延迟操作");
                        // The game always gets the literal "success", not the channel's msg.
                        mLoginCallback.onLogoutSuccess("success");
                    }}, 0);
            }

            @Override
            public void onHaveNewMessages() {
                mLoginCallback.onHaveNewMessages();
            }

            @Override
            public void onTapTapMomentMessage(boolean hasNew) {

            }
        });
    }

    @Override
    public void initSplashChannel(IFlashCallback callback, Activity activity) {

    }

    @Override
    public void init(Activity activity,final IFlashCallback callback,Bundle bundle) {
        this.mActivity = activity;
        // Calling init again replaces both the activity and the callback that initSdk reports to.
        this.initCb = callback;

        Log.v("yofiImp", "开始初始化init");
        initSdk();

    }

    private void initSdk() {
        String juHeOrientation=JuHeToolUtils.getOrientation();
        Log.d("juHeOrientation", "聚合屏幕值:" + juHeOrientation);
        boolean isPortrait = true;
        // Orientation mapping: null or "0" gives portrait, "1" gives landscape, and any other
        // value keeps the default of portrait.
        if (juHeOrientation == null || juHeOrientation.equals("0")) {
            isPortrait=true;

        }else if(juHeOrientation.equals("1")){
            isPortrait=false;
      }
      YoFiSDK.init(mActivity, isPortrait, new com.brinefen.sdk.IFlashCallback() {
            @Override
            public void onSuccess(String msg) {
                Log.v("yofiImp", "初始化init成功");
                initCb.onSuccess("success");
            }

            @Override
            public void onFailed(int errCode) {
                Log.v("yofiImp", "初始化init失败");
                // The channel's errCode is discarded; every init failure becomes INIT_ERROR.
                initCb.onFailed(JUHE_RESULT.INIT_ERROR.code, JUHE_RESULT.INIT_ERROR.msg);
            }
        });
    }

    @Override
    public void logout() {
        Log.v("yofiImp", "调用了logout");
        // The result does not come back here: YoFiSDK reports it through onLogoutSuccess on the
        // listener registered in doLogin, so the game hears about it only after a login has run.
        YoFiSDK.logout();
    }

    @Override
    public void pay(Context context, final PayInfo payInfo, final IFlashCallback payCb) {
        int juheChannel = ConfigManager.instance().getJuheChannel();
        int appId = ConfigManager.instance().getAppId();
        // Sent empty; the server supplies the order id used for the channel payment.
        String platformOrderId = "";
        // The aggregate server must create the order first, with mAccessToken identifying the
        // user, before YoFiSDK.pay is called.
        LittleApiImp.createOrder(platformOrderId, payInfo, appId, juheChannel, mAccessToken, new WebAPICallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    int code = obj.getInt("code");
                    if (code == 0) {
                        JSONObject jsonData = obj.getJSONObject("data");
                        // Both keys are required; juheOrderId becomes the channel's CP order id
                        // and channelGoodsId replaces the product id, while the other fields are
                        // copied from the game's PayInfo.
                        String juheOrderId = jsonData.getString("juheOrderId");
                        String channelGoodsId = jsonData.getString("channelGoodsId");
                        com.brinefen.sdk.imp.middle.data.PayInfo yofiPayInfo = new com.brinefen.sdk.imp.middle.data.PayInfo();
                        yofiPayInfo.setCpOrderId(juheOrderId);
                        yofiPayInfo.setAmount(payInfo.getAmount());
                        yofiPayInfo.setProductId(channelGoodsId);
                        yofiPayInfo.setProductName(payInfo.getProductName());
                        yofiPayInfo.setServerId(payInfo.getServerId());
                        yofiPayInfo.setServerName(payInfo.getServerName());
                        yofiPayInfo.setRoleId(payInfo.getRoleId());
                        yofiPayInfo.setRoleName(payInfo.getRoleName());
                        yofiPayInfo.setRoleLevel(payInfo.getRoleLevel());
                        yofiPayInfo.setExtraParam(payInfo.getExtraParam());
                        // Uses the context passed to pay, not mActivity.
                        YoFiSDK.pay(context, yofiPayInfo, new com.brinefen.sdk.IFlashCallback() {
                            @Override
                            public void onSuccess(String msg) {
                                payCb.onSuccess("pay success");
                                Log.d("yofiImp", "pay success");
                            }

                            @Override
                            public void onFailed(int errCode) {

                                // Unlike login, the channel's errCode is passed through, and the
                                // message appends it: for errCode 3 the message is YOFI_ERROR's
                                // msg followed by ":3".
                                payCb.onFailed(errCode, JUHE_RESULT.YOFI_ERROR.msg + ":" + errCode);
                                Log.d("yofiImp", "payfailed"+errCode);
                            }
                        });
                    } else {
                        String msg = obj.getString("msg");
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JuHeToolUtils.juHeToast(mActivity,msg);
                            }
                        });
                        // A server-side rejection is reported with the NETWORK_ERROR code but the
                        // server's own msg.
                        payCb.onFailed(JUHE_RESULT.NETWORK_ERROR.code, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                payCb.onFailed(JUHE_RESULT.NETWORK_ERROR.code, message);

            }
        });
    }

    @Override
    public void getServerState(Activity activity, final IFlashCallback callback) {
        YoFiSDK.getServerState(activity,new com.brinefen.sdk.IFlashCallback() {
            @Override
            public void onSuccess(String msg) {
                callback.onSuccess(msg);
            }

            @Override
            public void onFailed(int errCode) {

                // The failure message is empty; only the channel's errCode reaches the caller.
                callback.onFailed(errCode, "");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void switchAccount(Activity activity) {
   }

    @Override
    public void submitGameData(GameData  gameData,int type) {
        // Role data goes to two places: first to the aggregate server with mActivity and
        // mAccessToken, then as a copied subset to YoFiSDK; the same type value goes to both.
        LittleApiImp.submitGameData(type,mActivity,mAccessToken,gameData);
        com.brinefen.sdk.imp.middle.data.GameData yoFiInfo =new com.brinefen.sdk.imp.middle.data.GameData();
        yoFiInfo.setBattlePoint(gameData.getBattlePoint());
        yoFiInfo.setRoleCreateTime(gameData.getRoleCreateTime());
        yoFiInfo.setRoleId(gameData.getRoleId());
        yoFiInfo.setRoleLevel(gameData.getRoleLevel());
        yoFiInfo.setRoleName(gameData.getRoleName());
        yoFiInfo.setServerId(gameData.getServerId());
        yoFiInfo.setServerName(gameData.getServerName());
        yoFiInfo.setVipLevel(gameData.getVipLevel());
        YoFiSDK.submitGameData(yoFiInfo,type);
    }

    @Override
    public void exitGame() {
        // The confirmation dialog is built on mActivity. Confirming dismisses it and then exits
        // through juHeExitGame; cancelling only dismisses it.
        AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
        builder.setTitle("你确定要离开吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                JuHeToolUtils.juHeExitGame(mActivity);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }
    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {
        // Only onResume and onPause are forwarded to YoFiSDK; the other lifecycle hooks do
        // nothing.
        YoFiSDK.onResume(activity);
    }

    @Override
    public void onStop( Activity activity) {

    }

    @Override
    public void onPause( Activity activity) {
        YoFiSDK.onPause(activity);
    }

    @Override
    public void onRestart( Activity activity) {

    }

    @Override
    public void onDestroy( Activity activity) {

    }


    @Override
    public void onBackPressed( Activity activity) {

    }

    @Override
    public void onNewIntent( Intent intent) {

    }

    @Override
    public void showContact(String roleId, String roleName, String serverId, String serverName) {
        // Direct delegation; this and the following account and info calls pass straight through
        // to YoFiSDK.
        YoFiSDK.showContact(roleId,roleName,serverId,serverName);
    }

    @Override
    public void showUserCenter() {

        YoFiSDK.showUserCenter();
    }

    @Override
    public String getChannelSDKVersion() {
        return YoFiSDK.getVersion();
    }

    @Override
    public String getOaid() {
        return YoFiSDK.getOaid();
    }

    @Override
    public void tapTapOpenReview() {
        YoFiSDK.tapTapOpenReview();
    }

    /**
     * Read by the dialog's agree handler, which writes false under the key "yofi".
     */
    SharedPreferences sp;

    /**
     * A non-static inner class, so it uses the enclosing instance's mActivity, sp and initSdk. Its
     * layout and view ids are found by name through getIdentifier, which returns 0 when the app
     * package lacks the named resource.
     */
    public class Dialog_web_xieyi extends Dialog {
        private Context context;
        private String url;
        private WebView webView;

        public Dialog_web_xieyi(Context context, String url) {
            super(context);
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // It cannot be dismissed with back or an outside touch, so the user must press one of
            // the two buttons.
            setCancelable(false);
            setContentView(mActivity.getResources().getIdentifier("juhexieyi", "layout", mActivity.getPackageName()));
            findViewById(mActivity.getResources().getIdentifier("tv_agree", "id", mActivity.getPackageName())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // commit writes the flag synchronously before the dialog closes.
                            // initSdk then reports through initCb, so init must have stored that
                            // callback first.
                            sp.edit().putBoolean("yofi", false).commit();
                            dismiss();
                            initSdk();
                        }
                    });
                }
            });

            findViewById(mActivity.getResources().getIdentifier("tv_noagree", "id", mActivity.getPackageName())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Declining closes the dialog and exits the game instead of
                            // initialising.
                            dismiss();
                            JuHeToolUtils.juHeExitGame(mActivity);
                        }
                    });

                }
            });

            webView = findViewById(mActivity.getResources().getIdentifier("juhewv", "id", mActivity.getPackageName()));
            WebSettings webSettings = webView.getSettings();
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccess(true);//设置可以访问文件
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
            webSettings.setDatabaseEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);//设置开启DOM存储功能、数据库存储功能、H5应用缓存功能
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            // The settings above are applied before loadUrl, so they affect this page load.
            webView.loadUrl(url);

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // The sizes only apply once setAttributes is called.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // Landscape example: a 2400×1080 screen gives 1188×972 (1.1 and 0.9 of the height).
            // Portrait 1080×2400 gives 864×1440. The int casts truncate.
            if (width > height) {
                layoutParams.width = (int) (height * 1.1f);
                layoutParams.height = (int) (height * 0.9f);
            } else {
                layoutParams.width = (int) (width * 0.8f);
                layoutParams.height = (int) (height * 0.6f);
            }

            getWindow().setAttributes(layoutParams);
        }


    }
}
