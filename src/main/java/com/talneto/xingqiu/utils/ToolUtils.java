/*
 * Static helpers for the host activity: the loading background from assets, a manifest meta-data
 * value, the app version name, and full-screen mode.
 */
package com.talneto.xingqiu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class ToolUtils {

    private static final String TAG = "ToolUtils";

    /**
     * 游戏加载时的背景图
     */
    public static Bitmap getAssetsImage(Activity activity) {
        // try-with-resources closes the asset stream; a missing or unreadable file is logged and
        // gives null, so callers must handle a null bitmap.
        try (InputStream in = activity.getAssets().open("loading_bg.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d(TAG, "getAssetsImage: " + e);
            return null;
        }
    }

    public static String getMetaDataFromApplication(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Any meta-data type comes back in its string form; a missing bundle or key gives
            // null.
            Object value = ai.metaData == null ? null : ai.metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Unlike the meta-data lookup, a failed lookup here gives an empty string, not null.
            return "";
        }
    }

    /**
     * 隐藏虚拟按键和状态栏，滑动时暂时显示
     */
    @SuppressWarnings("deprecation")
    public static void hideBottomUIMenu(Activity activity) {
        // The flags replace the decor view's current system UI flags instead of being combined
        // with them.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
