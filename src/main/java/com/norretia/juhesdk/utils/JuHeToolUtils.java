/*
 * Small helpers that show a short toast, end the app and report the screen orientation.
 */
package com.norretia.juhesdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.norretia.juhesdk.app.JuHeApplication;

public class JuHeToolUtils {

    public static void juHeToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 关闭所有页面并结束进程
     */
    public static void juHeExitGame(Activity activity) {
        // Closes this task's activities, then killProcess ends the process at once, so nothing
        // after this call runs.
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 当前屏幕方向："0"竖屏，"1"横屏；没有可用的Context时为null
     */
    public static String getOrientation() {
        // Tries the activity context first, then the application context.
        Context context = CommonUtils.instance().getActivityContext();
        if (context == null) {
            context = JuHeApplication.getContextObject();
        }
        if (context == null) {
            return null;
        }
        // Any orientation other than landscape, including undefined, reads as "0".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "1" : "0";
    }
}
