/*
 * Runs an HTML5 game in a full-screen WebView and connects it to JuheSDK for login, payment, role
 * data and lifecycle events. onCreate starts the SDK, and only when that reports success does
 * init() set up the WebView and the caching interceptor, then load the game URL built from
 * manifest metadata. The page calls the public @JavascriptInterface methods through the object
 * named "yofi", usually passing JSON with a "callback" function name. Replies go back as
 * "javascript:name(code,...)" URLs posted to the WebView, with 0 for success and 1 for failure.
 * The showGame flag and loginParam coordinate the clear-cache dialog with the loading layer and
 * with a login that arrives while the dialog is open.
 */
package com.talneto.xingqiu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.notchlib.NotchScreenManager;
import com.norretia.juhesdk.sdk.IFlashCallback;
import com.norretia.juhesdk.sdk.JuheSDK;
import com.norretia.juhesdk.sdk.OnLoginCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.talneto.xingqiu.cachewebviewlib.CacheType;
import com.talneto.xingqiu.cachewebviewlib.WebViewCacheInterceptor;
import com.talneto.xingqiu.cachewebviewlib.WebViewCacheInterceptorInst;
import com.talneto.xingqiu.cachewebviewlib.config.CacheExtensionConfig;
import com.talneto.xingqiu.utils.KeyBoardHeightProvider;
import com.talneto.xingqiu.utils.ShareManager;
import com.talneto.xingqiu.utils.ToolUtils;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

import org.json.JSONException;
import org.json.JSONObject;

public class Html5WebViewActivity extends Activity {

    /**
     * The game view. It stays null until init() runs after JuheSDK reports success, so code that
     * can fire earlier, such as the keyboard listener, checks it for null first.
     */
    private WebView                   mWebView;
    /**
     * Name of the page function that callBack and callBackParam invoke. The bridge methods below
     * each declare their own local variable with this name, which shadows the field.
     */
    private String                    jsCallback;
    private ImageView                 bgImageView;
    private TextView                  progressLabel;
    private TextView                  gameReload;
    private TextView                  clearCache;
    /**
     * True while the game is allowed to cover the loading layer. The clear-cache button clears it,
     * so startGame cannot hide the layer and login is deferred. Either dialog button sets it back
     * to true.
     */
    private boolean                   showGame = true;
    /**
     * Built once by showClearDialog and shown again on later clicks. showGame() dismisses it when
     * the game takes over.
     */
    AlertDialog                       alertDialog;
    /**
     * Raw JSON of a login request that arrived while showGame was false. The dialog's cancel
     * button replays it, and a parsed login result clears it so it is not replayed twice.
     */
    private String loginParam = null;
    private static final String TAG = "YFkebao";
    private TextView tv_clear;
    /**
     * Set when the page calls startGame. Cancelling the dialog uses it to decide whether to hide
     * the loading layer again.
     */
    private boolean gameStarted = false;

    private static final String YFLifeCycleTag ="YFLifeCycleTag";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these three calls stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.yofi_html5_webview);
        // The background image covers the screen until startGame or a dialog cancel hides it
        // through showGame().
        bgImageView = findViewById(R.id.bgImageView);
        Bitmap back = ToolUtils.getAssetsImage(Html5WebViewActivity.this);
        bgImageView.setImageBitmap(back);

        // init() runs only from onSuccess. If SDK initialisation fails, the WebView is never
        // configured and no URL is loaded, so the screen stays on the background image because
        // onFailed does nothing.
        JuheSDK.init(this, new IFlashCallback() {
            @Override
            public void onSuccess(String data) {
                init();
            }

            @Override
            public void onFailed(int code, String msg) {

            }
        }, savedInstanceState);
        // Keyboard changes are forwarded to the page. Any exception while creating the provider is
        // only logged, and the game then runs without keyboard events.
        try {
            KeyBoardHeightProvider keyBoardHeightProvider= new KeyBoardHeightProvider(this);
            keyBoardHeightProvider.init().setHeightListener(new KeyBoardHeightProvider.HeightListener() {
                @Override
                public void onHeightChanged(final int keyboardHeight, final int screenHeight) {
                    Log.d("windowH", "keyboardHeight: "+keyboardHeight +" screenHeight: "+screenHeight );
                    // A positive height calls the page's registerKeyboardHeight with both values.
                    // For example, a keyboard of 600 on a 2340 screen loads
                    // "javascript:registerKeyboardHeight(600,2340)". A height of zero or less
                    // means the keyboard closed and calls onKeyBoardDown().
                    if(keyboardHeight>0) {
                        if (mWebView != null) {
                            // Posting to the view runs the script on the WebView's thread
                            // whichever thread the listener fires on.
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:registerKeyboardHeight(" + keyboardHeight + "," + screenHeight + ")");
                                }
                            });
                        }
                    }else{
                        if (mWebView != null) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mWebView.loadUrl("javascript:onKeyBoardDown()");
                                }
                            });
                        }
                    }
                }
            });
        }catch (Exception e){
            Log.d("KeyBoardHeightProvider","KeyBoardHeightProvider fail"+e.toString());
        }
    }

    /**
     * Configures the WebView, its clients and the caching interceptor, then loads the game. It is
     * reached only through JuheSDK.init's success callback, so everything here assumes the SDK is
     * ready.
     */
    private void init() {
        // The application's own SDK setup runs before any page code can call the bridge methods
        // that use JuheSDK.
        MyApplication juheApplication = (MyApplication) getApplication();
        juheApplication.initSDK();

        // 游戏的webView
        mWebView = findViewById(R.id.wv_pay);
        // Allowing playback without a user gesture lets game audio and video start on load.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Each launch starts with empty WebView cache, history and form data. Game assets are
        // instead served by the interceptor's own file cache set up below.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();

        progressLabel = findViewById(R.id.progress_label);
        gameReload = findViewById(R.id.reload);
        // Reload goes through the WebView directly, not through the interceptor's loadUrl, and
        // reloads the current page.
        gameReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });
        tv_clear = findViewById(R.id.tv_clear);
        clearCache = findViewById(R.id.clearCache);
        // Clearing showGame before the dialog opens means a startGame call arriving meanwhile will
        // not hide the loading layer or dismiss the dialog.
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGame = false;
                showClearDialog();
            }
        });

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Log.i("JuHeSDK", "setWebViewClient onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            // Compares the host of the requested URL with the host of the YOFI_GAME_URL metadata.
            // A different host is handed to ShareManager.openSina, and a missing handling activity
            // is only logged. A matching host is loaded through the interceptor. Both branches
            // return true, so the WebView never navigates on its own.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 游戏域名以外的链接用应用外的浏览器打开，不在带 yofi 接口的游戏页里加载
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(ToolUtils.getMetaDataFromApplication(Html5WebViewActivity.this, "YOFI_GAME_URL")).getHost())) {
                    try {
                        ShareManager.getInstance(Html5WebViewActivity.this).openSina(url);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "shouldOverrideUrlLoading: " + e.toString());
                    }
                    return true;
                }
                WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,url);
                return true;
            }

            // Every resource request goes through the interceptor, which may answer from its
            // cache. Under the WebView contract, a null response lets the view fetch the resource
            // normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            // The URL-only overload is routed the same way, so requests are intercepted whichever
            // overload the WebView calls.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }
        });

        // The custom-view callbacks only log and do not call super, so requests to show a
        // full-screen custom view are not acted on.
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
                Log.i("JuHeiSdk", "setWebChromeClient onJsConfirm");
                return super.onJsConfirm(webView, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
                Log.i("JuHeiSdk", "setWebChromeClient onShowCustomView");
            }

            @Override
            public void onHideCustomView() {
                Log.i("JuHeiSdk", "setWebChromeClient onHideCustomView");
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
                Log.i("JuHeiSdk", "setWebChromeClient onJsAlert");
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });

        // JavaScript, DOM storage and file access must be on for the game page and the "yofi"
        // bridge to work.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // App-cache and geolocation data go into private app directories that getDir creates when
        // they are missing.
        webSettings.setAppCachePath(getDir("appcache", MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(getDir("geolocation", MODE_PRIVATE).getPath());
        // LOAD_NO_CACHE bypasses the WebView's own HTTP cache, which leaves caching to the
        // interceptor configured below.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Every @JavascriptInterface method of this activity becomes callable as yofi.<name> from
        // the page. These calls arrive on a WebView background thread, not the UI thread, which is
        // why the methods below touch views only through runOnUiThread or mWebView.post.
        mWebView.addJavascriptInterface(this, "yofi");

        // YOFI_IS_DEBUG is read from the application metadata. A missing key, missing metadata or
        // any lookup exception leaves it false.
        boolean isDebug = false;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                isDebug = ai.metaData.getBoolean("YOFI_IS_DEBUG");
            }
        } catch (Exception e) {

        }

        // The interceptor keeps its files in "cache_path_name" under the app cache directory, uses
        // 30-second connect and read timeouts and the FORCE cache type, and passes an OkHttp
        // CacheControl with noStore and a 10-second maxStale.
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.isAssetsSuffixMod(false);
        builder.setDebug(false);
        builder.setCachePath(new File(getCacheDir(), "cache_path_name"))
                .setCacheSize(1024 * 1024 * 1024 * -2)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30)
                .setCacheType(CacheType.FORCE)
                .setCacheControl(new CacheControl.Builder()
                        .noStore()
                        .maxStale(10, TimeUnit.SECONDS).build());
        // Extra file extensions for the interceptor to cache. They are applied only in the
        // non-debug branch below.
        CacheExtensionConfig cacheExtensionConfig = new CacheExtensionConfig();
        cacheExtensionConfig.addExtension("json")
                .addExtension("wave")
                .addExtension("ttf")
                .addExtension("bin")
                .addExtension("atlas")
                .addExtension("mp3")
                .addExtension("ogg")
                .addExtension("zip")
                .addExtension("sk")
                .addExtension("mp4")
                .addExtension("ktx")
                .addExtension("skel")
                .addExtension("mem");
        // Debug builds turn on WebView contents debugging and keep the builder's default assets
        // directory and extension set. Other builds set an empty assets directory and the
        // extension list.
        if (isDebug) {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            builder.setAssetsDir("");
            builder.setCacheExtensionConfig(cacheExtensionConfig);
        }
        // init must run before initAssetsData and before the loadUrl calls below, because both use
        // the configured singleton.
        WebViewCacheInterceptorInst.getInstance().init(builder);
        WebViewCacheInterceptorInst.getInstance().initAssetsData();

        if (getIntent() != null) {
            long time = System.currentTimeMillis() / 1000;
            String gameUrl = ToolUtils.getMetaDataFromApplication(this, "YOFI_GAME_URL");
            // The channel string is looked up by resource name, so the app must define
            // "yofi_game_channel". getString throws when getIdentifier returns 0 for a missing
            // name.
            String channelId = this.getResources().getString(this.getResources().getIdentifier("yofi_game_channel", "string", this.getPackageName()));
            if (gameUrl != null) {
                // Query parameters are appended with "?" when the URL has none yet and with "&"
                // otherwise. For example, a base URL without a query, channel "c1" and time 12345
                // becomes "...?channelid=c1&round=12345".
                gameUrl += (gameUrl.indexOf("?") != -1 ? "&channelid=" : "?channelid=") + channelId;
            }
            if (gameUrl != null) {
                if (gameUrl.indexOf("?") != -1) {
                    // The round value is the launch time in seconds, so each launch requests a URL
                    // that differs from the previous one.
                    gameUrl += "&round=" + time;
                } else {
                    gameUrl += "?round=" + time;
                }
                Log.d("游戏地址gameUrl", gameUrl);
                WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView, gameUrl);
            } else {
                // With no YOFI_GAME_URL metadata nothing is loaded, and the user sees only this
                // toast over the background image.
                Toast.makeText(this, "配置错误!", Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * 设置响应刘海屏或者水滴屏
         */
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        // The cache purge reads and deletes files, so it runs on its own thread instead of the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanAndDeleteCacheFile();
            }
        }).start();
    }

    /**
     * Deletes direct entries of the interceptor's cache directory whose modification time is more
     * than 30 days old, that is 2,592,000 seconds. A file last changed 31 days ago gives
     * 2,678,400, which is larger, so it is deleted. listFiles returns null when the path is not a
     * readable directory, and then nothing happens.
     */
    private void scanAndDeleteCacheFile() {
        long now_time = (System.currentTimeMillis()/1000);
        File path = WebViewCacheInterceptorInst.getInstance().getCachePath();
        File cacheDir = new File(path.getAbsolutePath());
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                if (now_time - (file.lastModified() / 1000) > 30 * 24 * 60 * 60) {
                    // File.delete only removes files and empty directories. Subdirectories that
                    // still hold files are left in place.
                    file.delete();
                }
            }
        }
    }

    /**
     * Posts "javascript:<jsCallback>(errCode)" to the WebView. With the field set to "onPay" and
     * errCode 1, the script is "javascript:onPay(1)".
     */
    private void callBack(final int errCode) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + jsCallback + "(" + errCode + ")");

            }
        });
    }

    /**
     * Same as callBack but passes a second number, producing for example "javascript:onPay(0,3)".
     */
    private void callBackParam(final int errCode,final int paramCode) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:" + jsCallback + "(" + errCode + ","+paramCode+")");

            }
        });
    }

    /**
     * Hides every loading-layer view and the dialog, but only while showGame is true. It touches
     * views, so callers must be on the UI thread.
     */
    private void showGame() {
        if (showGame) {
            progressLabel.setVisibility(View.GONE);
            bgImageView.setVisibility(View.GONE);
            gameReload.setVisibility(View.GONE);
            clearCache.setVisibility(View.GONE);
            tv_clear.setVisibility(View.GONE);
            if (alertDialog != null)
            alertDialog.dismiss();
        }
    }

    /**
     * Called by the page once the game is ready. It marks the game started and hides the loading
     * layer on the UI thread. gameStarted is set even while the dialog holds showGame false, so a
     * later cancel can still hide the layer.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void startGame(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gameStarted = true;
                showGame();
            }
        });
        // This callback parsing is shared by most bridge methods. org.json's getString throws when
        // "callback" is missing, so bad JSON or a missing key leaves an empty name, and then no
        // reply is sent at all.
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // Replies 0 to acknowledge the start.
                    String loadcallBack = "javascript:"+jsCallback+"(0)";
                    mWebView.loadUrl(loadcallBack);
                }
            });
        }
    }

    /**
     * Runs the SDK login and reports the result to the page's callback. While the clear-cache
     * dialog is open the request is stored in loginParam and nothing else happens. The dialog's
     * cancel button later calls this method again with the stored JSON.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void login(String data) {
        if (!showGame) {
            this.loginParam = data;
            return;
        }
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        final String jsCallback;
        if (callback==null||callback.length() <=0){
            jsCallback = "";
        } else {
            jsCallback = callback;
        }
        // new Handler() binds to the looper of the calling thread. The SDK login therefore starts
        // 100 ms later on that thread, either the UI thread for a replayed login or the bridge
        // thread for a page call.
        Handler handler = new Handler();
        //handler延迟操作
        handler.postDelayed(new Runnable() {
            public void run() {
                System.out.println("---------->我是handler的延迟操作");
                // Reply codes on the login callback: 0 plus the SDK's JSON when the SDK code is 0,
                // and 1 for any other code, unparsable data or a failure. A logout reported to
                // this listener sends 4, and new messages send 5.
                JuheSDK.login(Html5WebViewActivity.this, new OnLoginCallback() {
                    @Override
                    public void onLoginSuccess(String loginInfo) {
                        try {
                            // loginInfo must contain "code", "accessToken" and "msg". If any is
                            // missing, getInt or getString throws and the page receives 1.
                            JSONObject jsonObject = new JSONObject(loginInfo);
                            final int code = jsonObject.getInt("code");
                            jsonObject.getString("accessToken");
                            String msg = jsonObject.getString("msg");
                            // Cleared on any parsed result, including non-zero codes, so a later
                            // dialog cancel does not log in again.
                            loginParam = null; // 登录成功
                            Log.d("LittleDemo", "code:" + code + " | msg:" + msg);

                            if (jsCallback != null && jsCallback.length() > 0) {
                                if (code == 0) {
                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 登陆成功回调游戏登录
                                            Log.d("LittleDemo", "回调游戏登录成功 jsCallback = "+jsCallback);
                                            // The SDK's whole JSON object is written into the
                                            // script as a literal, for example
                                            // "javascript:cb(0,{"code":0,...})".
                                            String loadcallBack = "javascript:"+jsCallback+"(0,"+jsonObject.toString()+")";
                                            mWebView.loadUrl(loadcallBack);
                                        }
                                    });
                                } else {
                                    mWebView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                                        }
                                    });
                                }
                            }
                            // Sent after every parsed login result, whatever the code, so the page
                            // receives the device model as a quoted string.
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    final String loadcallBack = "javascript:deviceName('"+Build.MODEL+"')";
                                    mWebView.loadUrl(loadcallBack);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (jsCallback != null&&jsCallback.length() > 0) {
                                mWebView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 登录失败回调游戏登录结果
                                        mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onLoginFailed(int code, String message) {
                        if (jsCallback != null&&jsCallback.length() > 0) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 登录失败回调游戏登录结果
                                    mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                                }
                            });
                        }
                    }

                    @Override
                    public void onLogoutSuccess(String msg) {
                        if (jsCallback != null&&jsCallback.length() > 0) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 登出成功回调游戏注销
                                    Log.d("LittleDemo", "回调游戏登出 jsCallback = "+jsCallback);
                                    mWebView.loadUrl("javascript:" + jsCallback + "(4)");
                                }
                            });
                        }
                    }

                    @Override
                    public void onHaveNewMessages() {
                        if (jsCallback != null&&jsCallback.length() > 0) {
                            mWebView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 有新消息时回调游戏
                                    mWebView.loadUrl("javascript:" + jsCallback + "(5)");
                                }
                            });
                        }
                    }
                });

            }
        }, 100);

    }

    /**
     * Asks JuheSDK to log out whatever the input. This method sends no reply itself; a logout
     * reported to the listener that login() registered reaches the page as code 4 on that login's
     * callback.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void logout(String data) {
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }

        JuheSDK.logout();

    }

    /**
     * Builds a PayInfo from the "param" object and starts an SDK payment, answering 0 on success
     * and 1 on failure. Every listed field must be present. Any missing field or bad JSON sets
     * payInfo to null, and the page gets 1 without an order being placed.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void pay(String data) {
        PayInfo payInfo = new PayInfo();
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
            if(jsonObject.getJSONObject("param")!= null&&jsonObject.getJSONObject("param").length()>0){
                JSONObject paramObj = jsonObject.getJSONObject("param");
                payInfo.setCpOrderId(paramObj.getString("cpOrderId"));
                payInfo.setAmount(paramObj.getString("amount"));
                payInfo.setProductId(paramObj.getString("productId"));
                payInfo.setProductName(paramObj.getString("productName"));
                payInfo.setServerId(paramObj.getString("serverId"));//游戏服务器的id
                payInfo.setServerName(paramObj.getString("serverName"));//游戏服务器名称
                payInfo.setRoleId(paramObj.getString("roleId"));
                payInfo.setRoleName(paramObj.getString("roleName"));
                // org.json's getInt also accepts a numeric string, so roleLevel may be sent as 5
                // or "5".
                payInfo.setRoleLevel(paramObj.getInt("roleLevel"));
                payInfo.setExtraParam(paramObj.getString("extraParam"));

            }
        } catch (JSONException e) {
            payInfo = null;
        }
        String callback_str = "";
        if (callback==null||callback.length() <=0){
            callback_str = "";
        } else {
            callback_str = callback;
        }
        // The reply name falls back to an empty string when the callback is missing.
        final String jsCallback = callback_str;
        if (payInfo == null) {
            // 支付参数不全时不下单，回调游戏支付失败
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                }
            });
            return;
        }

        // The SDK result is reduced to 0 or 1. The data, code and message it returns are not
        // passed to the page.
        JuheSDK.pay(Html5WebViewActivity.this, payInfo, new IFlashCallback() {
            @Override
            public void onSuccess(String data) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        //支付成功回调游戏支付结果
                        mWebView.loadUrl("javascript:" + jsCallback + "(0)");
                    }
                });
            }

            @Override
            public void onFailed(int code, String msg) {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        //支付失败回调游戏支付结果
                        mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                    }
                });
            }
        });

    }

    /**
     * Reports role data to the SDK with the integer submitType from the same object. Nothing is
     * returned to the page, and any parse or number error means nothing is submitted.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void submitGameData(String data) {
        // submit user role data
        Log.d("submitGameData",data);
        GameData gameData = new GameData();
        try {
            JSONObject jsonObject = new JSONObject(data);
            // For a nested object, getString returns its JSON text, so this check passes for any
            // non-empty "param" object before getJSONObject reads it.
            if(jsonObject.getString("param")!= null&&jsonObject.getString("param").length()>0){
                JSONObject paramObj = jsonObject.getJSONObject("param");

                gameData.setRoleId(paramObj.getString("roleId"));
                gameData.setRoleName(paramObj.getString("roleName"));
                gameData.setRoleLevel(paramObj.getInt("roleLevel"));
                // roleCreateTime goes through getString then Long.valueOf, so it may be a number
                // or a numeric string. Any other text throws NumberFormatException, which is
                // caught below.
                gameData.setRoleCreateTime(Long.valueOf(paramObj.getString("roleCreateTime")));
                gameData.setServerId(paramObj.getString("serverId"));//游戏服务器的id
                gameData.setServerName(paramObj.getString("serverName"));//游戏服务器名称
                gameData.setBattlePoint(paramObj.getInt("battlePoint"));
                gameData.setVipLevel(paramObj.getInt("vipLevel"));

                JuheSDK.submitGameData(gameData,paramObj.getInt("submitType"));
            }
        } catch (JSONException | NumberFormatException e) {
        }

    }

    /**
     * Passes "param" to JuheSDK.gameStage as text. An object or number arrives as its JSON form,
     * and a missing key means no call is made.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void gameStage(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("param")!= null&&jsonObject.getString("param").length()>0){
                JuheSDK.gameStage(jsonObject.getString("param"));
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Replies with a fixed SDK name: "javascript:cb(0,'YoFiSDK')".
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getSDKName(String data) {
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + jsCallback + "(0,'YoFiSDK')");
                }
            });
        }
    }

    /**
     * Queries the SDK server state. When the SDK's JSON contains an integer "state", the whole
     * object is passed back as the second argument; otherwise the page gets 1.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getServerState(String data) {
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        final String jsCallback;
        if (callback==null||callback.length() <=0){
            jsCallback = "";
        } else {
            jsCallback = callback;
        }

        JuheSDK.getServerState(this, new IFlashCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // This read is only a check: a missing or non-integer "state" throws and leads
                    // to the 1 reply.
                    jsonObject.getInt("state");
                    if (jsCallback != null&&jsCallback.length() > 0) {
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:" + jsCallback + "(0,"+String.valueOf(jsonObject)+")");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (jsCallback != null&&jsCallback.length() > 0) {
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (jsCallback != null&&jsCallback.length() > 0) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                        }
                    });
                }
            }
        });

    }

    /**
     * Copies every "param" entry except "name" into a Bundle as strings. Non-string values are
     * stored as their text form through getString. No reply is sent.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void eventRecord(String data) {
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(data);

            if(jsonObject.getJSONObject("param")!= null&&jsonObject.getJSONObject("param").length()>0){
                JSONObject paramObj = jsonObject.getJSONObject("param");
                for(Iterator iterator = paramObj.keys(); iterator.hasNext();){

                    String key = (String)iterator.next();
                    if (key.equals("name")){
                        paramObj.getString("name");
                    }else {
                        bundle.putString(key,paramObj.getString(key));
                    }
                }
            }
        } catch (JSONException e) {
        }

    }

    /**
     * phoneNum stays empty here, so whenever a callback is present the reply is
     * "javascript:cb(1)".
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getPhoneNum(String data) {
        String callback = null;
        String phoneNum = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(phoneNum)) {
                        mWebView.loadUrl("javascript:" + jsCallback + "(0,"+phoneNum+")");
                    }else {
                        mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                    }
                }
            });
        }
    }

    /**
     * Replies with the fixed pair (0,0) whenever a callback is present.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getAge(String data) {
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:" + jsCallback + "(0,0)");
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void rewardVideo(String data) {

    }

    /**
     * Opens the SDK user center. The data argument is not read.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showUserCenter(String data) {
        JuheSDK.showUserCenter();
    }

    /**
     * Brings the loading layer back on the UI thread, sets the game_loading text and replies 0. It
     * leaves showGame and gameStarted unchanged.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showStartBGImage(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(getString(R.string.game_loading));
                progressLabel.setVisibility(View.VISIBLE);
                bgImageView.setVisibility(View.VISIBLE);
                gameReload.setVisibility(View.VISIBLE);
                clearCache.setVisibility(View.VISIBLE);
                tv_clear.setVisibility(View.VISIBLE);
            }
        });
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String loadcallBack = "javascript:"+jsCallback+"(0)";
                    mWebView.loadUrl(loadcallBack);
                }
            });
        }
    }

    /**
     * Opens the SDK contact screen for a role. "param" and all four of its keys must exist, and
     * "callback" is read between them, so a missing callback also stops the method. roleId,
     * roleName and serverId must be non-empty, while an empty serverName is passed as null. No
     * reply is sent.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showContactAndroid(String data) {
        String callback = null;
        String roleId = null;
        String roleName = null;
        String serverId = null;
        String serverName = null;
        try {
            JSONObject  jsonObject = new JSONObject(data);
            JSONObject paramObj = jsonObject.getJSONObject("param");
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
            if(paramObj.getString("roleId")!= null&&paramObj.getString("roleId").length()>0){
                roleId = paramObj.getString("roleId");
            }
            if(paramObj.getString("roleName")!= null&&paramObj.getString("roleName").length()>0){
                roleName = paramObj.getString("roleName");
            }
            if(paramObj.getString("serverId")!= null&&paramObj.getString("serverId").length()>0){
                serverId = paramObj.getString("serverId");
            }
            if(paramObj.getString("serverName")!= null&&paramObj.getString("serverName").length()>0){
                serverName = paramObj.getString("serverName");
            }
        } catch (JSONException e) {
        }
        if (roleId==null||roleName==null||serverId==null){
            return;
        }

        JuheSDK.showContact(roleId,roleName,serverId,serverName);

    }

    /**
     * Opens param.url through ShareManager.openSina. optString returns "" for a missing "weburl".
     * Any exception during parsing or opening falls through to a second attempt with webUrl, which
     * is still "" if parsing failed before it was read.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void openOuterLinks(String data) {
        Log.d(TAG,"调用openOuterLinks: "+data);
        String url = "";
        String webUrl = "";
        try {
            JSONObject  jsonObject = new JSONObject(data);
            JSONObject paramObj = jsonObject.getJSONObject("param");

            url  = paramObj.getString("url");
            webUrl  = paramObj.optString("weburl");

            ShareManager.getInstance(this).openSina(url);
            Log.d(TAG,"调用openOuterLinks: url="+url+" webUrl="+webUrl);
        } catch (Exception e) {
            Log.d(TAG,"openOuterLinks: "+e.toString());
            ShareManager.getInstance(this).openSina(webUrl);
        }
    }

    /**
     * Forwards to JuheSDK.tapTapOpenReview; the data is only logged.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void tapTapOpenReview(String data) {
        Log.d(TAG,"调用tapTapOpenReview: "+data);
        JuheSDK.tapTapOpenReview();
    }
 
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void loadRewardVideoAd(String data) {
        Log.d("loadRewardVideoAd","");
    }

    /**
     * isTourist is fixed at false, so the reply is always "javascript:cb(0,0)" when a callback is
     * present.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void isTourist(String data) {
        Boolean isTourist = false;
        // 返回当前用户是否游客
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    String isT = isTourist ? "1" : "0";
                    String loadcallBack = "javascript:" + jsCallback + "(0," + isT + ")";
                    mWebView.loadUrl(loadcallBack);
                }
            });
        }
    }

    /**
     * Reads the app version name before parsing. A non-empty name is sent quoted, for example
     * "javascript:cb(0,'1.2.0')". A null or empty name sends 1.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getVersion(String data) {
        final String version = ToolUtils.getAppVersionName(this);
        String callback = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                callback = jsonObject.getString("callback");
            }
        } catch (JSONException e) {
        }
        if (callback==null||callback.length() <=0){
            callback = "";
        }
        if (callback != null && callback.length() > 0) {
            final String jsCallback = callback;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if(version != null && version.length() > 0) {
                        mWebView.loadUrl("javascript:" + jsCallback + "(0,'" + version + "')");
                    }else {
                        mWebView.loadUrl("javascript:" + jsCallback + "(1)");
                    }
                }
            });
        }
    }

    /**
     * Shows the page's "param" text in the progress label on the UI thread. A missing param or bad
     * JSON sets an empty label.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showLoadingLog(String data) {
        String text = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.getString("param")!= null&&jsonObject.getString("param").length()>0){
                text = jsonObject.getString("param");
            }
        } catch (JSONException e) {
        }
        final String _text = text;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLabel.setText(_text);
            }
        });
    }

    /**
     * Clears the interceptor cache on a worker thread and replies 0 only after deletion has
     * finished. The reply goes through a Handler message back to the looper of the thread that
     * called this method, where the callback is parsed and posted to the WebView.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void clearCache(final String data) {
        // The no-argument Handler constructor uses the calling thread's looper. handleMessage
        // therefore runs there, not on the worker.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String callback = null;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if(jsonObject.getString("callback")!= null&&jsonObject.getString("callback").length()>0){
                        callback = jsonObject.getString("callback");
                    }
                } catch (JSONException e) {
                }
                if (callback==null||callback.length() <=0){
                    callback = "";
                }
                if (callback != null && callback.length() > 0) {
                    final String jsCallback = callback;
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            String loadcallBack = "javascript:"+jsCallback+"(0)";
                            mWebView.loadUrl(loadcallBack);
                        }
                    });
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteDirectory();
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Delegates to the interceptor's clearCache. It is called from the worker thread in
     * clearCache() and directly on the UI thread by the dialog's confirm button.
     */
    public void deleteDirectory() {
        WebViewCacheInterceptorInst.getInstance().clearCache();
    }

    /**
     * Asks before clearing the cache. The dialog is built once and reused, and it is not
     * cancelable, so only its two buttons close it and both restore showGame.
     */
    private void showClearDialog(){
        if (alertDialog != null) {
            alertDialog.show();
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("清理缓存");
        alertDialogBuilder.setMessage("确定要清理缓存么");
        alertDialogBuilder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    // Cancel: a login deferred while the dialog was open hides the loading layer
                    // and runs now. Without one, the layer is hidden only if the game has already
                    // started, otherwise it waits for startGame.
                    public void onClick(DialogInterface dialog,int id) {
                        showGame = true;
                        if (loginParam != null) {
                            showGame();
                            login(loginParam);
                        } else if (gameStarted) {
                            showGame();
                        }
                    }
                });

        alertDialogBuilder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            // Confirm clears the cache synchronously on the UI thread, then reloads the current
            // page. loginParam is kept, and the loading layer stays until the reloaded page calls
            // startGame.
            public void onClick(DialogInterface dialog,int id) {
                deleteDirectory();
                showGame = true;
                mWebView.reload();
            }
        });
        alertDialogBuilder.create();
        // Builder.show() creates and shows a new dialog, and the stored instance is what later
        // clicks reuse and showGame() dismisses.
        this.alertDialog = alertDialogBuilder.show();
    }

    // 以下是生命周期方法
    @Override
    public void onStart() {
        // Each lifecycle override calls super, logs, then forwards the same event to JuheSDK.
        // onDestroy forwards first and calls super last.
        super.onStart();
        Log.d(YFLifeCycleTag, "activity-生命周期onStart");
        JuheSDK.onStart(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(YFLifeCycleTag, "activity-生命周期onRestart");
        JuheSDK.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 隐藏虚拟按键

        ToolUtils.hideBottomUIMenu(this);
        // The bottom navigation UI is hidden again on every resume, before the SDK is told about
        // it.
        Log.d(YFLifeCycleTag, "activity-生命周期onResume");
        JuheSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(YFLifeCycleTag, "activity-生命周期onPause");
        JuheSDK.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(YFLifeCycleTag, "activity-生命周期onDestroy");
        // JuheSDK is notified while the activity has not yet gone through super.onDestroy.
        JuheSDK.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(YFLifeCycleTag, "activity-生命周期onStop");
        JuheSDK.onStop(this);
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the default back handling takes place before JuheSDK hears of it.
        super.onBackPressed();
        Log.d(YFLifeCycleTag, "activity-生命周期onBackPressed");
        JuheSDK.onBackPressed(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs both codes under the literal tag "TAG", then hands the result to JuheSDK.
        Log.d("TAG", "调用了onActivityResult:requestCode= " + requestCode + "resultCode=" + resultCode);
        Log.d(YFLifeCycleTag, "activity-生命周期onActivityResult");
        JuheSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Neither super nor setIntent is called, so getIntent() keeps returning the intent that
        // started the activity.
        Log.d(YFLifeCycleTag, "activity-生命周期onNewIntent");
        JuheSDK.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // The permission results go only to JuheSDK.
        Log.d(YFLifeCycleTag, "activity-生命周期onRequestPermissionsResult");
        JuheSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only JuheSDK receives the bundle; super is not called here.
        Log.d(YFLifeCycleTag, "activity-生命周期onSaveInstanceState");
        JuheSDK.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The restore bundle goes only to JuheSDK, again without calling super.
        Log.d(YFLifeCycleTag, "activity-生命周期onRestoreInstanceState");
        JuheSDK.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key triggers JuheSDK.exitGame and returns false without reaching
        // super.onKeyDown. All other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:{//返回键
                JuheSDK.exitGame();
                return false;
            }
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
