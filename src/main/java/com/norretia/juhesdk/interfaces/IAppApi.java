/*
 * Defines the Application lifecycle hooks that a channel implementation receives, plus a
 * permission check that may start a request.
 */
package com.norretia.juhesdk.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

/**
 * Application层接口，JuHeApplication 把自己的生命周期转给它
 */
public interface IAppApi {

    void initApp();

    void attachBaseContext(Application application);

    void onConfigurationChanged(Configuration newConfig);

    void onTerminate();

    void loadLib();

    /**
     * 申请未授予的危险权限，全部已授予时返回true
     */
    boolean checkedPermission(Activity activity);
}
