/*
 * Extends the parent utilities with a lazily created singleton and Context-taking wrappers. It
 * also adds a Wi-Fi MAC lookup, request signing with the app key from YoFiSdkImp, and saving a
 * bitmap into the cache directory. RatingView calls getSign to sign its request bodies.
 */
package com.brinefen.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The YoFi SDK's helpers: the juhe ones, with the YoFi app key for signs.
 */
public class CommonUtils extends com.norretia.juhesdk.utils.CommonUtils {

    private static CommonUtils myself = null;

    public static CommonUtils instance() {
        if (null == myself) {
            myself = new CommonUtils();
        }
        return myself;
    }

    /**
     * The context is ignored; both wrappers call the parent's no-argument versions.
     */
    public String getUniqueID(Context context) {
        return getUniqueID();
    }

    public String getAppVersionName(Context context) {
        return getAppVersionName();
    }

    public String getMac(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // Any exception, such as one from a null WifiManager or null connection info, ends as
            // an empty string.
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * MD5 of the YoFi app key + the (key+value) pairs sorted by key, sign left out + the app key.
     */
    @Override
    public String getSign(JSONObject jsonObject) {
        String key = YoFiSdkImp.instance().getAppKey();
        StringBuilder stringBuilder = new StringBuilder(key);
        // TreeSet sorts the names in natural String order and drops duplicates, so the sign does
        // not depend on the order in which keys were put.
        TreeSet<String> set = new TreeSet<>();
        Iterator<String> keyit = jsonObject.keys();
        while (keyit.hasNext()) {
            set.add(keyit.next());
        }
        set.remove("sign");
        for (String name : set) {
            // Values are appended as text, so the number 2 and the string "2" sign the same. With
            // key K and fields b=2, a=1, sign=x, the hashed text is Ka1b2K.
            stringBuilder.append(name).append(jsonObject.opt(name));
        }
        stringBuilder.append(key);
        // md5 comes from the parent. Lowercasing fixes the letter case of the hex text.
        return md5(stringBuilder.toString()).toLowerCase();
    }

    /**
     * The picture as a JPEG file in the app's cache, for upload.
     */
    public File getFile(Bitmap bitmap) {
        // Needs YoFiSdkImp to hold a main activity, because the file goes into that activity's
        // cache directory and is named by the current millisecond.
        File file = new File(YoFiSdkImp.instance().getMainActivity().getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 80 on the 0 to 100 scale. try-with-resources closes the stream before the
            // file is returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            // A write failure is reported by returning null rather than throwing. uploadFile
            // treats a null file as "no file".
            return null;
        }
        return file;
    }
}
