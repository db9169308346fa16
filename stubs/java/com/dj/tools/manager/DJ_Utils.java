// Stand-in for the DownJoy channel tools (not served by any registry): the channel id that DownJoy's
// packaging writes into the app, read here from the application meta-data "DJ_CHANNEL" ("" if absent).
package com.dj.tools.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DJ_Utils {
    public static String getChannelId(Context context) throws PackageManager.NameNotFoundException {
        Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        return metaData == null ? "" : metaData.getString("DJ_CHANNEL", "");
    }
}
