/*
 * Resolves resource ids by name and type in the host app's package at run time; getIdentifier
 * returns 0 when no such resource exists.
 */
package com.brinefen.sdk.cachewebviewlib.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, so the SDK needs no R of its own.
 */
public class ResourceIdUtil {

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
