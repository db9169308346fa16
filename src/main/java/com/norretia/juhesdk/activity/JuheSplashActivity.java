/*
 * Shows a splash screen and then starts the activity named in this activity's manifest meta-data.
 * Channel 19 hands the splash to the external Api and goes on from its onSplash callback. Other
 * channels draw an image from assets, pass a permission check through the SDKLoader app, then wait
 * either for SDK splash init (channels 13 and 14) or for two seconds, and post message 0 to
 * mHandler. The handler shows a privacy-policy dialog for channels 1 and 22 until the user has
 * agreed once, storing that choice in activity preferences. Every other channel goes straight to
 * the target.
 */
package com.norretia.juhesdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.norretia.juhesdk.middle.common.Constants;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.notchlib.NotchScreenManager;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.SDKLoader;
import com.norretia.juhesdk.utils.HubActionAdapter;
import com.norretia.juhesdk.utils.JuHeToolUtils;
import com.netease.yofun.external.Api;

import java.io.InputStream;

public class JuheSplashActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "JuheSplashActivity";
    /**
     * Holds the sentinel "empty" when the meta-data is absent; the handler and onSplash then only
     * toast and never leave the splash.
     */
    private String targetClassName;//要跳转的 Activity
    private AssetManager assetManager = null;
    private SharedPreferences sp;
    /**
     * Set in the handler before showProtocolPopup; the dialog's agree button later writes under
     * this same key through sp, so both must be set before the dialog is shown.
     */
    private String storageKey;
    /**
     * 请求权限code
     */
    public static int REQUEST_PERMISSION_CODE = 1;
    HubActionAdapter mAction;

    /**
     * A Handler built without a Looper binds to the constructing thread, which here is the main
     * thread, so handleMessage runs on the UI thread even when the timer thread or an SDK callback
     * posts to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Log.d("YoFiSdk", "targetClassName = " + targetClassName);
                    if (targetClassName.equals("empty")) {
                        JuHeToolUtils.juHeToast(JuheSplashActivity.this, "请配置闪屏跳转页");
                    } else {
                        // Appending "" turns the channel number into text for the comparisons,
                        // e.g. 22 becomes "22" and picks the "ym" key.
                        String juheChannel = ConfigManager.instance().getJuheChannel() + "";
                        String juheAppId = ConfigManager.instance().getAppId() + "";
                        if (juheChannel.equals("1")) {
                            storageKey = "yofi";
                            showProtocolPopup(storageKey, juheAppId, juheChannel);
                        } else if (juheChannel.equals("22")) {
                            storageKey = "ym";
                            showProtocolPopup(storageKey, juheAppId, juheChannel);
                        } else {
                            finishJuheSplashActivity();
                        }
                    }
                    break;
            }
        }
    };

    private void showProtocolPopup(String storageKey, String juheAppId, String juheChannel) {
        sp = this.getPreferences(Context.MODE_PRIVATE);
        // A missing key reads as true, so the dialog appears on first launch and keeps appearing
        // until agreement writes false.
        boolean isFirst = sp.getBoolean(storageKey, true);

        String  privacyUrl = String.format("https://sdk.gateway.example/api/html/privacyPolicy.html?appId=%s&channelId=%s",juheAppId,juheChannel);
        // Debug mode switches to the test host; both variants put the app id and channel into the
        // query string.
        if (ConfigManager.instance().getIsDebug()) {
            privacyUrl = String.format("https://sdk-test.gateway.example/api/html/privacyPolicy.html?appId=%s&channelId=%s",juheAppId,juheChannel);
        }

        Log.v(TAG, "展示协议弹窗");
        if (isFirst) {
            String finalUrl = privacyUrl;
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler already runs on the UI thread, and runOnUiThread then runs the
                    // Runnable at once.
                    new Dialog_web_xieyi(JuheSplashActivity.this, finalUrl).show();
                }
            });
        } else {
            finishJuheSplashActivity();
        }
    }

    /**
     * setClassName with this context resolves the name within the app's own package; finish drops
     * the splash so it is not left under the target.
     */
    private void finishJuheSplashActivity() {
        Intent intent = new Intent();
        intent.setClassName(this, targetClassName);
        startActivity(intent);
        finish();
    }

    /**
     * 取得当前Activity 的 Bundle 的值
     */
    private Bundle getActivityMetaDataBundle(PackageManager manager, ComponentName componentName) {
        try {
            // Without GET_META_DATA the returned ActivityInfo carries no metaData bundle.
            ActivityInfo info = manager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getMetaDataBundle", e.getMessage(), e);
        }
        return null;
    }

    /**
     * 取得当前Activity 的 meta-data 字符串值
     */
    private String getMetaDataStringFromActivity(String propKey, String def) {
        PackageManager manager = this.getPackageManager();
        Bundle metaData = getActivityMetaDataBundle(manager, this.getComponentName());
        // The default is returned only when the bundle is missing or lacks the key.
        if (metaData != null && metaData.containsKey(propKey)) {
            return metaData.getString(propKey);
        }
        return def;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetClassName = getMetaDataStringFromActivity(Constants.MAIN_ACTIVITY, "empty");
        //此处判断 如果是MuMu渠道 走单独的逻辑
        if (getIsMumuChannel()) {
            setContentView(getResources().getIdentifier("netease_yofun_splash_activity_layout", "layout", getPackageName()));
            mAction = new HubActionAdapter() {
                @Override
                public void onSplash() {
                    Log.d("YoFiSdk", "targetClassName = " + targetClassName);
                    if (targetClassName.equals("empty")) {
                        JuHeToolUtils.juHeToast(JuheSplashActivity.this, "请配置闪屏跳转页");
                    } else {
                        finishJuheSplashActivity();
                    }
                }

                @Override
                public void onQuit(boolean confirm) {
                    JuHeToolUtils.juHeExitGame(JuheSplashActivity.this);
                }
            };
            // Registered before splashCreate so the adapter receives its callbacks; onDestroy
            // unregisters it.
            Api.getInstance().register(mAction);
            Api.getInstance().splashCreate(this);
        } else {
            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
            LinearLayout lay = new LinearLayout(this);
            ImageView mImageView = new ImageView(this);
            // Only "centerlogo" gets a white background with a scaled-to-fit image; any other
            // value gets black with the image stretched to fill.
            String splashType = ConfigManager.instance().getSplashType();
            Log.d(TAG, "splashType= " + splashType);

            // 默认走暗黑闪屏
            if (splashType.equals("centerlogo")) {
                mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                lay.setBackgroundColor(Color.rgb(255, 255, 255));// 后面三个数字分别对应红绿蓝三种颜色,每种都是从0到255,0代表该种颜色没有,255代表最多，这里代表白色背景
            } else {
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                lay.setBackgroundColor(Color.rgb(0, 0, 0));// 后面三个数字分别对应红绿蓝三种颜色,每种都是从0到255,0代表该种颜色没有,255代表最多，这里代表黑色背景
            }

            // 设置图片
            assetManager = getAssets();
            // The stream is closed automatically; a missing or unreadable asset is ignored and the
            // screen keeps only the background colour.
            try (InputStream splashImage = assetManager.open("splash_image/splash.png")) {
                mImageView.setImageBitmap(BitmapFactory.decodeStream(splashImage));
            } catch (Exception e) {
            }


            // 设置图片的位置大小等属性为全屏
            lay.addView(mImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(lay);
            // 适配刘海屏
            NotchScreenManager.getInstance().setDisplayInNotch(this);

            /*
             * 闪屏开始的核心逻辑在这里
             */
            String juheChannel = ConfigManager.instance().getJuheChannel() + "";
            // The channel string is parsed back to an int to pick the SDK app. When the check
            // returns false, the timer is not started here; it can start later from
            // onRequestPermissionsResult.
            if (SDKLoader.instance().getApp(Integer.parseInt(juheChannel)).checkedPermission(this)) {
                startTimer();
            }
        }
    }

    private void startTimer() {
        String juheChannel = ConfigManager.instance().getJuheChannel() + "";
        // Channels 13 and 14 proceed only when SDK splash init succeeds; on failure they toast and
        // stay on the splash.
        if (juheChannel.equals("13") || juheChannel.equals("14")) {
            Log.v("juhesdk", juheChannel + "initSplashChannel");
            SDKLoader.instance().getSDK().initSplashChannel(
                    new IFlashCallback() {
                        @Override
                        public void onSuccess(String javaScenes) {
                            Message msg = new Message();
                            msg.what = 0;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onFailed(int code, String msg) {
                            JuHeToolUtils.juHeToast(JuheSplashActivity.this, "初始化失败");
                        }
                    }, this);
        } else {
            // 创建线程 等待两秒后跳转
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }).start();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied permission kills the process. An empty grantResults array passes the
        // loop and starts the timer.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            //REQUEST_PERMISSION_CODE =1
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Log.d("YoFiSdk-log", "android.os.Process.killProcess");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
            startTimer();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // 屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the channel-19 path registered an adapter, so only that path unregisters it.
        if (getIsMumuChannel()) {
            if (mAction != null) {
                Api.getInstance().unregister(mAction);
            }
        }
    }

    private boolean getIsMumuChannel() {
        String juheChannel = ConfigManager.instance().getJuheChannel() + "";
        return juheChannel.equals("19");
    }

    /**
     * Inner class: it uses the enclosing activity's sp, storageKey and finishJuheSplashActivity.
     * The activity must have set these before the dialog is shown.
     */
    public class Dialog_web_xieyi extends Dialog {
        private WebView webView;
        private Context context;
        private String url;

        public Dialog_web_xieyi(Context context, String url) {
            super(context);
            this.context = context;
            this.url = url;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 设置不能点击外围解散
            this.setCancelable(false);
            setContentView(getResources().getIdentifier("juhexieyi", "layout", getPackageName()));

            findViewById(getResources().getIdentifier("tv_agree", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JuheSplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // commit writes synchronously, so the flag is stored before the target
                            // starts and later launches skip the dialog.
                            sp.edit().putBoolean(storageKey, false).commit();
                            dismiss();
                            finishJuheSplashActivity();
                        }
                    });
                }
            });

            findViewById(getResources().getIdentifier("tv_noagree", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JuheSplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Refusing stores nothing, so the dialog appears again on the next
                            // launch.
                            dismiss();
                            JuHeToolUtils.juHeExitGame(JuheSplashActivity.this);
                        }
                    });
                }
            });


            webView = findViewById(getResources().getIdentifier("juhewv", "id", getPackageName()));
            WebSettings settings = webView.getSettings();
            //允许 file 访问
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式
            // 开启 DOM storage API 功能
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            //开启 Application Caches 功能
            settings.setAppCacheEnabled(true);
            settings.setJavaScriptEnabled(true);
            //解决中文乱码
            settings.setDefaultTextEncodingName("utf-8");
            webView.loadUrl(url);

            // 获取屏幕宽高
            DisplayMetrics metrics = new DisplayMetrics();
            // Takes the full display size from the activity's window, not from the dialog.
            JuheSplashActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            //设置Dialog的宽高
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            // Example: landscape 2400x1080 gives 1188x972, because width and height are both based
            // on the short side. Portrait 1080x2400 gives 864x1440.
            if (width > height) {// 判断横竖屏
                params.width = (int) (height * 1.1f);
                params.height = (int) (height * 0.9f);
            } else {
                params.width = (int) (width * 0.8f);
                params.height = (int) (height * 0.6f);
            }
            this.getWindow().setAttributes(params);
        }
    }
}
