/*
 * Lets an activity's window draw into the display cutout along the short screen edges. Below
 * Android 9 (API 28) it does nothing, since the cutout mode field first exists there.
 */
package com.norretia.juhesdk.notchlib;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 刘海屏适配：让窗口内容延伸到刘海（挖孔）区域
 */
public class NotchScreenManager {
    private static final NotchScreenManager instance = new NotchScreenManager();

    public static NotchScreenManager getInstance() {
        return instance;
    }

    public void setDisplayInNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are changed on the copy read from the window and then written back
            // with setAttributes, which is what applies them.
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(params);
        }
    }
}
