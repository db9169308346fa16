/*
 * Shows a short message to the user in one of two ways. The XToast variants inflate the app's
 * "yofi_toast" layout and put the text into its "message_text" view, looking up both ids by name
 * at run time from the activity's package. They show it as a non-touchable window with no
 * background dimming. The showToast variant uses the platform Toast instead.
 */
package com.brinefen.sdk.utils;

import android.app.Activity;
import android.widget.Toast;

import com.hjq.xtoast.XToast;

public class ToastUtils {
    public static void show(Activity activity, String msg) {
        XToast<?> xToast = new XToast<>(activity);

        xToast.setView(activity.getResources().getIdentifier("yofi_toast", "layout",
                        activity.getPackageName()))
                .setDuration(2000)
                .setAnimStyle(android.R.style.Animation_Toast)
                .setOutsideTouchable(false)
                .setBackgroundDimAmount(0)
                .setText(activity.getResources().getIdentifier("message_text", "id",
                                activity.getPackageName()),
                        msg)
                .show();
    }
    /**
     * Same as the two-argument form, except the given duration goes straight to setDuration in
     * place of the fixed 2000.
     */
    public static void show(Activity activity, String msg,int duration) {
        XToast<?> xToast = new XToast<>(activity);
        xToast.setView(activity.getResources().getIdentifier("yofi_toast", "layout",
                        activity.getPackageName()))
                .setDuration(duration)
                .setAnimStyle(android.R.style.Animation_Toast)
                .setOutsideTouchable(false)
                .setBackgroundDimAmount(0)
                .setText(activity.getResources().getIdentifier("message_text", "id",
                                activity.getPackageName()),
                        msg)
                .show();
    }

    /**
     * Uses the system Toast with LENGTH_SHORT, so no custom layout resources are needed.
     */
    public static void showToast(Activity activity, String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }


}
