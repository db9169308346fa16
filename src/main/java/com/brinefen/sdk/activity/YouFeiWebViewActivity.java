/*
 * Shows the SDK's account web page in a transparent full-screen WebView and exposes this activity
 * to that page's JavaScript as SDKBridge. The page first pulls app, device and guest data through
 * getHeader, then drives login, logout, phone binding, closing and stage reporting through the
 * other bridge methods; each one parses a JSON string and most check its "method" field. For
 * TapTap, WeChat and QQ login the page's callback name is stored in callBack, and the token or
 * code is later returned through sendToWeb, which runs that JavaScript function on the WebView's
 * thread. The WeChat receiver and QQ listener exist only when third-party login is enabled. The
 * receiver is registered in onCreate and unregistered in onDestroy. Back key presses are
 * swallowed, so only the page, through logout, closeWebView or loginSuccess, can close the
 * activity.
 */
package com.brinefen.sdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.TapLoginHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.YoFiSDK;
import com.talneto.xingqiu.cachewebviewlib.CacheType;
import com.talneto.xingqiu.cachewebviewlib.WebViewCacheInterceptor;
import com.brinefen.sdk.cachewebviewlib.WebViewCacheInterceptorInst;
import com.talneto.xingqiu.cachewebviewlib.config.CacheExtensionConfig;
import com.brinefen.sdk.cachewebviewlib.utils.ResourceIdUtil;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.manager.UserManager;
import com.norretia.juhesdk.notchlib.NotchScreenManager;
import com.brinefen.sdk.utils.AndroidBug5497Workaround;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads two intent extras: "url" is the page to open, and its host decides which links stay inside
 * the WebView; "isLoginOut" is passed back to the page as yofiLogout.
 */
public class YouFeiWebViewActivity extends YofiBaseActivity{

    private static final String YoFiTAG = "YoFiImpWebvieTag";
    private WebView webView;
    /**
     * Starting address. shouldOverrideUrlLoading compares every navigation's host against this
     * value.
     */
    private String url = "";
    private boolean isLoginOut;
    /**
     * Created only when third-party login is enabled; onActivityResult forwards QQ results to it
     * only when it is non-null.
     */
    private BaseUiListener mUiListener;
    /**
     * JavaScript function name from the most recent taptapLogin, wxLogin or qqLogin call. Each
     * call overwrites it, so only the latest request receives the reply from sendToWeb.
     */
    private String callBack;
    /**
     * WeChat codes already forwarded to the page. It lives as long as the activity, so a code
     * broadcast twice reaches the page once.
     */
    private Set<String> codeSet = new HashSet<>();
    /**
     * Stays null when third-party login is disabled, which is why onDestroy checks it before
     * unregistering.
     */
    private WeChatBroadcastReceiver receiver;



    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(YoFiSdkImp.instance().isShowThirdLogin()) {
            receiver = new WeChatBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("WECHAT_BROADCAST");
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering WECHAT_BROADCAST to this
            // receiver.
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            mUiListener = new BaseUiListener();
        }

        // The layout and the "wv" view below are looked up by name at runtime, so the layout must
        // contain a WebView with the id "wv".
        setContentView(ResourceIdUtil.getLayout(this, "yofi_webview"));
        AndroidBug5497Workaround.assistActivity(this);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        isLoginOut = getIntent().getBooleanExtra("isLoginOut",false);
        Log.v("isLoginOut",""+isLoginOut);
        url = getIntent().getStringExtra("url");
        webView =findViewById(ResourceIdUtil.getId(this, "wv"));
        // A zero colour plus zero alpha make the WebView transparent, so any part the page leaves
        // transparent shows what is underneath.
        webView.setBackgroundColor(0);
        webView.getBackground().setAlpha(0);
        WebSettings webSettings = webView.getSettings();
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Each launch starts with no WebView cache, history or form data. The interceptor's own
        // disk cache is separate and is not cleared here.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.i("JuHeSDK", "setWebViewClient onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            // Same-host links go through the cache interceptor rather than normal WebView loading.
            // For example, a link from host A to another page on host A stays in this WebView,
            // while a link to host B is handed to the system. True is returned in both cases,
            // because the navigation is handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 页面域名以外的链接用应用外的浏览器打开，不在带 SDKBridge 接口的页面里加载
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(YouFeiWebViewActivity.this.url).getHost())) {
                    try {
                        // If no app can open the link it is only logged and dropped; the WebView
                        // still does not load it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.d(YoFiTAG, "shouldOverrideUrlLoading: " + e.toString());
                    }
                    return true;
                }
                WebViewCacheInterceptorInst.getInstance().loadUrl(webView,url);
                return true;
            }

            // API 21+ overload. It and the string overload below both return the interceptor's
            // response; by WebView's contract, a null response makes the WebView fetch the
            // resource itself.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }

        });

        // Most handlers only log and defer to the default behaviour; full-screen custom view
        // requests are logged and nothing is displayed for them.
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.i("YiFiSdk", "setWebChromeClient onJsConfirm");
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback)
            {
                Log.i("YiFiSdk", "setWebChromeClient onShowCustomView");
            }

            @Override
            public void onHideCustomView()
            {
                Log.i("YiFiSdk", "setWebChromeClient onHideCustomView");
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                Log.i("YiFiSdk", "setWebChromeClient onJsAlert");
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
            }
        });
        // Runs after both clients are set, so the first page load already goes through them.
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);// 设置允许访问文件数据
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        String dir = this.getDir("appcache", Context.MODE_PRIVATE).getPath();
        String geolocationDirpath = this.getDir("geolocation", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(dir);
        settings.setGeolocationDatabasePath(geolocationDirpath);
        // The WebView's own cache is turned off, leaving resource caching to the interceptor
        // configured below.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置 缓存模式
        // Every public @JavascriptInterface method of this activity becomes callable from the page
        // as SDKBridge.methodName(jsonString).
        webView.addJavascriptInterface(this, "SDKBridge");
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.isAssetsSuffixMod(false);//自定义ssets文件夹，开发资源
        builder.setDebug(false);
        String cacheName = "cache_path_name";
        // The disk cache lives in getCacheDir()/cache_path_name, which is the same folder
        // scanAndDeleteCacheFile prunes through getCachePath(). Connect and read each time out
        // after 30 seconds.
        builder.setCachePath(new File(getCacheDir(), cacheName))
                .setCacheSize(Integer.MIN_VALUE)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30)
                .setCacheType(CacheType.FORCE)//缓存策略
                .setCacheControl(new CacheControl.Builder()//缓存机制
                        .noStore()
                        .maxStale(10, TimeUnit.SECONDS)
                        .build());


        // Adds these file extensions to the set of resources the interceptor treats as cacheable.
        CacheExtensionConfig config = new CacheExtensionConfig();
        config.addExtension("json")
                .addExtension("wave")
                .addExtension("ttf")
                .addExtension("bin")
                .addExtension("atlas")
                .addExtension("mp3")
                .addExtension("ogg")
                .addExtension("zip")
                .addExtension("mem");
        builder.setAssetsDir("");//配置特定文件夹
        builder.setCacheExtensionConfig(config);

        // The builder goes to the shared singleton before any load, so the loadUrl below and later
        // interceptRequest calls use this configuration.
        WebViewCacheInterceptorInst.getInstance().init(builder);
        WebViewCacheInterceptorInst.getInstance().initAssetsData();

        Log.v("YofiSdk",url);
        WebViewCacheInterceptorInst.getInstance().loadUrl(webView,url);
        // A plain thread keeps the file scan and deletes off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanAndDeleteCacheFile();
            }
        }).start();
    }

    /**
     * Deletes top-level entries of the interceptor's cache folder last modified more than 30 days
     * ago. The threshold is 30*24*60*60 = 2,592,000 seconds. A file touched 31 days ago differs by
     * 2,678,400 and is deleted, while one exactly 30 days old is kept because the test is strictly
     * greater. Subfolders are not entered, and File.delete fails on non-empty folders. listFiles
     * returns null when the path is missing or is not a folder, so the loop is skipped.
     */
    private void scanAndDeleteCacheFile(){
        //清理30天以上的文件
        long now = System.currentTimeMillis() / 1000;
        File file = WebViewCacheInterceptorInst.getInstance().getCachePath();
        File[] childFiles = new File(file.getAbsolutePath()).listFiles();
        if(childFiles != null) {
            for (File childFile : childFiles) {
                long last = childFile.lastModified() / 1000;
                if(now - last > 30 * 24 * 60 * 60) {
                    childFile.delete();
                }
            }
        }
    }

    @JavascriptInterface
    public void getHeader(String jsonStr) {
        String yofiDeviceId = CommonUtils.instance().getUniqueID(YouFeiWebViewActivity.this);
        String androidId = CommonUtils.instance().getUniqueID(YouFeiWebViewActivity.this);
        String yofiMac = CommonUtils.instance().getMac(YouFeiWebViewActivity.this);
        String name = UserManager.instance().getTouristUser();
        String password = UserManager.instance().getTouristPassword();
        int guestType = 8;
        // A stored tourist account is used as is, with guestType 0. Otherwise the device ID
        // becomes the name, its MD5 the password, and guestType stays 8.
        if(!TextUtils.isEmpty(name)){
            guestType = 0 ;
        }else {
            name = yofiDeviceId;
            password = CommonUtils.instance().md5(yofiDeviceId);
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String callback =jsonObject.getString("callback");
            JSONObject json=new JSONObject();
            json.put("clientId", YoFiSdkImp.instance().getAppId());
            json.put("appKey", YoFiSdkImp.instance().getAppKey());
            json.put("isShowGuest", YoFiSdkImp.instance().isShowGuest());
            json.put("isShowTaptap", YoFiSdkImp.instance().isShowTapTap());
            json.put("isShowQQ", YoFiSdkImp.instance().isShowQQ());
            json.put("isShowThirdLogin", YoFiSdkImp.instance().isShowThirdLogin());
            json.put("yofiSystem",  Integer.toString(1));
            json.put("yofiSdkVersion", "2.1.5");
            json.put("yofiVersion", CommonUtils.instance().getAppVersionName(YouFeiWebViewActivity.this));
            json.put("yofiDeviceId", yofiDeviceId);
            json.put("yofiMac", yofiMac);
            json.put("yofiAndroidId", androidId);
            json.put("yofiChannelId", YoFiSdkImp.instance().getAppChannel());
            json.put("yofiOaid",YoFiSdkImp.instance().getOaid());
            json.put("yofiPackageName", getPackageName());
            json.put("yofiLogout",isLoginOut);
            json.put("loginWithoutAccount", YoFiSdkImp.instance().getLoginWithoutAccount());

            json.put("guestLoginName", name);
            json.put("guestLoginPassword", password);
            json.put("guestLoginType", guestType);
            // The JSON text is inserted as a JavaScript object literal. For example, callback
            // "onHeader" gives javascript:onHeader(0,{"clientId":...,"guestLoginType":0}).
            final String jsMsg = String.format("javascript:%s(%d,%s)", callback, 0, json.toString());
            Log.d("YouFeiWebViewActivity","getHeader: ===="+jsMsg);

            // An empty callback sends nothing. A missing "callback" key makes getString throw,
            // which ends in the silent catch below.
            if (!TextUtils.isEmpty(callback)) {
                // The URL load is posted because this method runs on the bridge thread, and the
                // WebView must be called from its own thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(jsMsg);
                    }
                });
            }
        } catch (Exception e) {
            // Invalid JSON from the page, or a failed put, means the page gets no reply at all.
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here as well as in dispatchKeyEvent and onBackPressed, so the user
        // cannot leave the page with it.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onResume() {
        super.onResume();
        NotchScreenManager.getInstance().setDisplayInNotch(YouFeiWebViewActivity.this);
    }

    /**
     * The receiver is unregistered only if onCreate registered it; unregistering one that was
     * never registered would throw.
     */
    public void onDestroy() {
        super.onDestroy();
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // dispatchKeyEvent sees the key before onKeyDown, so swallowing back here stops it from
        // reaching the page or the activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        return;
    }
    @JavascriptInterface
    public void logout(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String method = json.getString("method");
            if(method.equals("logout")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // commit writes synchronously before the next step, unlike apply.
                        // loginSuccess later sets the same "logout" key back to false.
                        getSharedPreferences("YoFiSdk",Context.MODE_PRIVATE).edit().putBoolean("logout",true).commit();
                        YoFiSdkImp.instance().hideFloat();
                        YoFiSdkImp.instance().setLoginOut(true);
                        YoFiSdkImp.instance().getLoginCallback().onLogoutSuccess("");
                        UserManager.instance().clearSession();
                        YouFeiWebViewActivity.this.finish();
                    }
                });
            }
        } catch (Exception e) {
        }
    }
    @JavascriptInterface
    public void bindSuccess(String jsonStr){
        try {

            JSONObject json = new JSONObject(jsonStr);
            String method = json.getString("method");
            JSONObject param = json.getJSONObject("param");

            if(method.equals("bindSuccess")) {
                String phone = param.getString("phone");
                UserManager.instance().setPhoneNumber(phone);
                YoFiSdkImp.instance().getBindCallBack().onSuccess("");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void closeWebView(String jsonStr){
        try {
            JSONObject json = new JSONObject(jsonStr);
            String method = json.getString("method");
            // finish must run on the UI thread, so it is posted from the bridge thread.
            if(method.equals("closeWebView")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        YouFeiWebViewActivity.this.finish();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void loginSuccess(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            String method = json.getString("method");
            JSONObject param = json.getJSONObject("param");
            if(method.equals("loginSuccess")) {
                Log.d("loginSuccess","js调用登录成功");
                int loginType = 0;
                if (param.has("loginType")) {
                    loginType = param.getInt("loginType");
                }
                String userId ="";
                if (param.has("userId")){
                    userId = param.getString("userId");
                }
                String uuid ="";
                if (param.has("uuid")){
                    uuid = param.getString("uuid");
                }
                String phone ="";
                if (param.has("phone")){
                    phone = param.getString("phone");
                }
                String age = "0";
                if (param.has("age")){
                    age = param.getString("age");
                }
                String nickname ="";
                if (param.has("nickname")){
                    nickname = param.getString("nickname");
                }
                String accessToken ="";
                if (param.has("accessToken")){
                    accessToken = param.getString("accessToken");
                }

                // The final copies exist because the anonymous Runnable below may capture only
                // final or effectively final locals.
                final int isRegGame ;
                final String finalNickname;
                final String finalAccessToken;
                final String finalUserId;
                isRegGame = param.has("isRegGame")?param.getInt("isRegGame"):0;
                boolean isAuthen = param.has("isAuthentication")?param.getBoolean("isAuthentication"):true;

                YoFiSdkImp.instance().setNickname(nickname);
                finalNickname = nickname;
                YoFiSdkImp.instance().setUserId(userId);
                finalUserId = userId;
                YoFiSdkImp.instance().setUuid(uuid);
                YoFiSdkImp.instance().setAccessToken(accessToken);
                finalAccessToken = accessToken;
                YoFiSdkImp.instance().setLoginOut(false);
                YoFiSdkImp.instance().heartbeat();
                UserManager.instance().setPhoneNumber(phone);
                // A non-numeric age throws NumberFormatException into the outer catch. By then the
                // earlier setters and heartbeat have already run, and no callback is sent.
                UserManager.instance().setAge(Integer.parseInt(age));
                // loginType 0 marks a tourist; the same test sets isGuest in the result below.
                UserManager.instance().setTourist(loginType == 0?true:false);
                UserManager.instance().setAuthen(isAuthen);
                getSharedPreferences("YoFiSdk",Context.MODE_PRIVATE).edit().putBoolean("logout",false).commit();
                // SQLFunction.content is shared static state. An existing instance gets a
                // refreshed ID; otherwise one is created with it.
                if(SQLFunction.content != null){
                    long id = SQLFunction.getContentId(this);
                    SQLFunction.content.setId(id);
                }else{
                    SQLFunction.content = new Content(SQLFunction.getContentId(this));
                }
                SQLFunction.getMaxMsgId(this);

                // The game receives, for example,
                // {"code":0,"accessToken":"...","msg":"ok","isGuest":true,"uuid":"..."}.
                JSONObject resultValue = new JSONObject();
                resultValue.put("code", 0);
                resultValue.put("accessToken", accessToken);
                resultValue.put("msg","ok");
                if(loginType==0){
                    resultValue.put("isGuest",true);
                }else {
                    resultValue.put("isGuest",false);
                }
                resultValue.put("uuid",uuid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isRegGame 1 reports stage 20 and a Complete_Registration event with an
                        // empty map; any other value reports stage 30. Stage 80 follows the login
                        // callback in both cases.
                        if (isRegGame==1){
                            YoFiSdkImp.instance().sdkStage(20);
                            HashMap<String, Object> hashMap = new HashMap<>();
                            YoFiSdkImp.instance().eventRecord("Complete_Registration", hashMap);
                        }else {
                            YoFiSdkImp.instance().sdkStage(30);
                        }
                        ToastUtils.showToast(YoFiSdkImp.instance().getMainActivity(), "欢迎归来," + finalNickname);
                        YoFiSdkImp.instance().getLoginCallback().onLoginSuccess(resultValue.toString());
                        YoFiSdkImp.instance().sdkStage(80);
                        // querySession runs only when init params load successfully; a failure is
                        // ignored.
                        YoFiSdkImp.instance().getInitParams(new IFlashCallback() {
                            @Override
                            public void onFailed(int errorCode) {

                            }
                            @Override
                            public void onSuccess(String msg) {
                                YoFiSdkImp.instance().querySession(finalUserId);
                            }
                        });
                        showFloatButton(finalAccessToken);
                        YouFeiWebViewActivity.this.finish();
                    }
                });


            } else {
                // Reached when "method" is not "loginSuccess"; the game is told with code -1.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        YoFiSdkImp.instance().getLoginCallback().onLoginFailed(-1);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks YoFiSDK.execute to show the floating button with the new token, but only when a main
     * activity exists and the flag is set. Both results of the request are ignored.
     */
    private void showFloatButton(String accessToken) {
        Boolean isShowFloatButton = YoFiSdkImp.instance().getIsShowFloatButton();
        Activity activity = YoFiSdkImp.instance().getMainActivity();
        //显示浮标
        if(activity!=null){
            if (isShowFloatButton){
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("FUNCTION_CODE", 4);
                bundle.putString("ACCESS_TOKEN",accessToken);
                bundle.putInt("GRAVITY", 7);
                intent.putExtras(bundle);

                YoFiSDK.execute(activity, intent, new IFlashCallback() {
                    @Override
                    public void onSuccess(String msg) {

                    }
                    @Override
                    public void onFailed(int errorCode) {

                    }
                });
            }

        }
    }
    @JavascriptInterface
    public void taptapLogin(String jsonStr){
        String callback;
        try {
            JSONObject json = new JSONObject(jsonStr);
            callback = json.getString("callback");
            this.callBack = callback;

            tapTapLogin();
        }catch (Exception e) {

        }

    }
    private void tapTapLogin(){
        // The result callback is registered before startTapLogin, so it is in place when the
        // result arrives.
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback(){
            @Override
            public void onLoginSuccess(AccessToken accessToken) {
                try {

                    // The token fields are serialised to a string and then wrapped by sendToWeb,
                    // so the page receives
                    // {"code":"{\"access_token\":...,\"kid\":...,\"mac_key\":...}"} and must parse
                    // the inner JSON itself.
                    JSONObject json = new JSONObject();
                    json.put("access_token",accessToken.access_token);
                    json.put("kid",accessToken.kid);
                    json.put("mac_key",accessToken.mac_key);
                    sendToWeb(json.toString());
                }catch (Exception e){

                }

            }

            @Override
            public void onLoginCancel() {
                Log.v(YoFiTAG,"onLoginCancel");
            }

            @Override
            public void onLoginError(AccountGlobalError e) {
                Log.v(YoFiTAG,e.getMessage());
                // Errors also go to the game's login callback; a cancel is only logged.
                YoFiSdkImp.instance().getLoginCallback().onLoginFailed(e.getCode());
            }
        });
        TapLoginHelper.startTapLogin(this,"public_profile");
    }
    @JavascriptInterface
    public void wxLogin(String jsonStr){
        String callback;
        try {
            JSONObject json = new JSONObject(jsonStr);
            callback = json.getString("callback");

            this.callBack = callback;


            if (YoFiSdkImp.instance().wxApi.isWXAppInstalled()) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                YoFiSdkImp.instance().wxApi.sendReq(req);
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(YouFeiWebViewActivity.this, "未安装微信!");

                    }
                });
            }
        }catch (Exception e) {

        }
    }

    @JavascriptInterface
    public void qqLogin(String jsonStr){
        String callback;
        try {
            JSONObject json = new JSONObject(jsonStr);
            callback = json.getString("callback");
            this.callBack = callback;

            if (YoFiSdkImp.instance().mTencent.isQQInstalled(this)) {
                if (!YoFiSdkImp.instance().mTencent.isSessionValid()) {
                    YoFiSdkImp.instance().mTencent.login(this, "get_simple_userinfo", mUiListener);
                } else {
                    sendToWeb(YoFiSdkImp.instance().mTencent.getAccessToken());
                }
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(YouFeiWebViewActivity.this, "未安装QQ!");

                    }
                });

            }
        }catch (Exception e) {

        }

    }
    /**
     * Receives QQ login results: completion forwards the response's access_token to the page, an
     * error shows its message as a toast, and a cancel does nothing.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // The cast assumes the response is a JSONObject; a missing access_token only prints
            // the exception, and the page gets no reply.
            JSONObject json = (JSONObject) response;
            try {
                String code = json.getString("access_token");
                Log.d(YoFiTAG, "QQ登录code " + code);
                sendToWeb(code);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(final UiError e) {

            YouFeiWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(YouFeiWebViewActivity.this, e.errorMessage);

                }
            });
        }

        @Override
        public void onCancel() {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // QQ login returns through the activity result. Forwarding it to Tencent is what makes
        // mUiListener's callbacks fire.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.d(YoFiTAG, "onActivityResult----requestCode=" + requestCode + "----resultCode=" + resultCode);
        } catch (Exception e) {
            Log.d(YoFiTAG, "onActivityResult Exception =" + e.toString());
        }
        if (mUiListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, mUiListener);
        }
    }

    class WeChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null, empty and already-seen codes are dropped, so each distinct code reaches the
            // page once.
            String code = intent.getStringExtra("code");
            if (code == null) {
                return;
            }
            if (code.length() == 0) {
                return;
            }
            if (codeSet.contains(code)) {
                return;
            }
            codeSet.add(code);
            Log.d(YoFiTAG, "微信登录code " + code);
            sendToWeb(code);
        }
    }


    /**
     * Wraps the value as {"code": value} and calls the stored callback with status 0. For example,
     * callBack "onWx" and code "abc" give javascript:onWx(0,{"code":"abc"}). With no stored
     * callback nothing is sent.
     */
    private void sendToWeb(String code) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("code", code);

            if (!TextUtils.isEmpty(callBack)) {
                final String jsMsg = String.format("javascript:%s(%d,%s)", callBack, 0, ret.toString());
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(jsMsg);
                    }
                });
            }
        } catch (Exception e) {
            return;
        }
    }

    @JavascriptInterface
    public void sdkMaidian(String jsonStr){
        try {

            JSONObject json = new JSONObject(jsonStr);
            json.getString("method");
            int stage = json.getInt("param");

            YoFiSdkImp.instance().sdkStage(stage);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    @JavascriptInterface
    public void getPasteData(String jsonStr) {
        String content = getClipboardContent(this);

        try {
            JSONObject json = new JSONObject(jsonStr);
            String callback = json.getString("callback");


            final JSONObject result = new JSONObject();
            result.put("content", content);
            String jsMsg;
            if (TextUtils.isEmpty(content)) {
                jsMsg = String.format("javascript:%s(%d)", callback, 1);
            } else {
                jsMsg = String.format("javascript:%s(%d,%s)", callback, 0, result.toString());
            }

            // A missing callback key throws before this point; an empty one sends nothing.
            if (!TextUtils.isEmpty(callback)) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(jsMsg);
                    }
                });
            }
        } catch (Exception e) {
            return;
        }
    }
    /**
     * Returns the first clip item as text, or null if the service, clip, item or text is missing.
     * coerceToText also turns URI and intent items into text. From Android 10 the system gives no
     * clip to an app without input focus, so this then returns null.
     */
    public static String getClipboardContent(Context ctx) {
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return null;
        }
        ClipData clipData = cm.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null) {
                return null;
            }
            CharSequence text = item.coerceToText(ctx);
            if (text != null) {
                return text.toString();
            }
        }
        return null;
    }
}
