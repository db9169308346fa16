/*
 * Debug logging under one tag; the two-argument form logs only when its flag is true.
 */
package com.talneto.xingqiu.cachewebviewlib;

import android.util.Log;

class CacheWebViewLog {

    private static final String TAG = "CacheWebView";

    public static void d(String value) {
        Log.d(TAG, value);
    }

    public static void d(String value, boolean show) {
        if (show) d(value);
    }
}
