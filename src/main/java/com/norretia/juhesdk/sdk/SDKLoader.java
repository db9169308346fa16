/*
 * Lazily creates and caches the channel SDK and the Application-layer object as process-wide
 * singletons. getSDK reads the channel class name from ConfigManager and creates it by reflection
 * on first use. On failure it logs, returns null and tries again on the next call.
 */
package com.norretia.juhesdk.sdk;

import android.util.Log;

import com.norretia.juhesdk.app.DefaultAppImp;
import com.norretia.juhesdk.interfaces.IAppApi;
import com.norretia.juhesdk.interfaces.ISDKApi;
import com.norretia.juhesdk.middle.manager.ConfigManager;

/**
 * 按配置的渠道加载渠道SDK。渠道类名来自 ConfigManager.getChannelClassName，第一次用到时用反射创建；
 * 类不存在或不能创建时 getSDK 返回 null。
 */
public class SDKLoader {
    private static SDKLoader ins;
    private ISDKApi sdk;
    private IAppApi app;

    public static SDKLoader instance() {
        if (ins == null) {
            ins = new SDKLoader();
        }
        return ins;
    }

    /**
     * 所有渠道共用同一个 Application 层实现
     */
    public IAppApi getApp(int type) {
        if (app == null) {
            app = new DefaultAppImp();
        }
        return app;
    }

    public ISDKApi getSDK() {
        if (sdk == null) {
            String className = ConfigManager.instance().getChannelClassName();
            try {
                // The class needs a public no-argument constructor and must implement ISDKApi;
                // otherwise creation or the cast throws, the catch logs it and sdk stays null.
                sdk = (ISDKApi) Class.forName(className).newInstance();
            } catch (Exception e) {
                Log.e("SDKLoader", "can not load channel " + className, e);
            }
        }
        return sdk;
    }
}
