/*
 * Base Application that picks a channel-specific IAppApi at startup and forwards the process
 * lifecycle to it. attachBaseContext sets up MultiDex and ConfigManager, reads the channel number,
 * asks SDKLoader for the matching IAppApi and hands it this instance. onCreate then stores the
 * application context in a static field and calls initApp. Subclasses override setPushClass and
 * initSDK.
 */
package com.norretia.juhesdk.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.norretia.juhesdk.interfaces.IAppApi;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.sdk.SDKLoader;

public class JuHeApplication extends Application {

    /**
     * Null until attachBaseContext assigns it, and onCreate, onConfigurationChanged, onTerminate
     * and loadLib all dereference it; Android calls attachBaseContext before onCreate.
     */
    IAppApi iAppApi;

    @Override
    public void onCreate() {
        super.onCreate();
        context=getApplicationContext();
        //要在配置参数加载后才能调用
        iAppApi.initApp();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        // ConfigManager has to be initialised with the base context before getJuheChannel is read,
        // because the channel number that selects the IAppApi comes from it.
        ConfigManager.instance().init(base);
        hasInJuHeApplication=true;
        int appApiType = ConfigManager.instance().getJuheChannel();
        iAppApi=SDKLoader.instance().getApp(appApiType);
        iAppApi.attachBaseContext(this);

    }
    private static Context context;

    /**
     * 提供Context给非Activity获取使用
     * @return
     */
    public static Context getContextObject(){
        // Still null before onCreate has run: the message is only logged and null is returned, so
        // callers must handle null.
        if(context==null){
            Log.d("JuHeApplication","JuHeApplication为初始化");
        }
        return context;
    }

    /**
     * 是否已经过JuHeApplication的attachBaseContext
     */
    public static boolean hasInJuHeApplication =false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        iAppApi.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        iAppApi.onTerminate();
    }

    public void loadLib() {
        iAppApi.loadLib();
    }

    /**
     * 游戏的主Activity，由游戏的Application覆写
     */
    public Class setPushClass() {
        return null;
    }

    /**
     * 游戏自己的第三方初始化（如X5内核），聚合SDK初始化成功后由游戏调用，由游戏的Application覆写
     */
    public void initSDK() {
    }
}
