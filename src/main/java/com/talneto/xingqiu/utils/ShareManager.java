/*
 * Opens a url in whichever outside app handles ACTION_VIEW, through one shared instance that keeps
 * the application context from the latest getInstance call.
 */
package com.talneto.xingqiu.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 用应用外的浏览器等打开链接
 */
public class ShareManager {

    private static final ShareManager INSTANCE = new ShareManager();
    private Context context;

    public static ShareManager getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    public void openSina(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required because an application context, not an activity, starts the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
