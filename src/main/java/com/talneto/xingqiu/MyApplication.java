/*
 * Sets up the app by pointing the base class's push hook at Html5WebViewActivity. In initSDK it
 * prepares the X5 web engine: it allows downloads without Wi-Fi and passes two TBS settings, then
 * starts initialisation.
 */
package com.talneto.xingqiu;

import android.util.Log;

import com.norretia.juhesdk.app.JuHeApplication;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

public class MyApplication extends JuHeApplication {

    @Override
    public Class setPushClass() {
        return Html5WebViewActivity.class;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void initSDK() {
        // The callback only logs; a false result from onViewInitFinished is recorded, not acted
        // on.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean success) {
                Log.d("X5log", " onViewInitFinished is " + success);
            }

            @Override
            public void onCoreInitFinished() {
                Log.d("X5log", " onCoreInitFinished");
            }
        };
        //x5内核初始化接口
        QbSdk.setDownloadWithoutWifi(true);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        // These settings are applied before initX5Environment so they take effect for that
        // initialisation.
        QbSdk.initTbsSettings(map);

        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

}
