/*
 * Process-wide helper singleton shared by the SDK. It holds the activity stored by JuheSDK.init
 * and the device id set after channel init, and reads app, device and network facts mostly through
 * the JuHeApplication context. It also builds request signatures: both getSign variants sort the
 * keys, wrap name/value pairs in the app key and hash the result with md5. Most readers catch
 * exceptions and fall back to an empty string, null or "0", so callers must handle those values.
 */
package com.norretia.juhesdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dj.tools.manager.DJ_Utils;
import com.norretia.juhesdk.app.JuHeApplication;
import com.norretia.juhesdk.middle.manager.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONObject;

public class CommonUtils {

    /**
     * Created lazily on the first instance() call; all state below lives in this one object for
     * the life of the process.
     */
    private static CommonUtils myself = null;
    /**
     * Set by init from JuheSDK.init and null until then, which JuheSDK.gameStage checks before
     * showing a toast.
     */
    private Context mActivityContext;

    /**
     * Stays empty until JuheSDK's channel init succeeds on a channel other than 35, when the
     * getUniqueID value is stored.
     */
    private String mDeviceId = "";

    public static CommonUtils instance() {
        if (null == myself) {
            myself = new CommonUtils();
        }
        return myself;
    }

    /**
     * 初始化内容
     */
    public void init(Activity activity) {
        setActivityContext(activity);
    }

    public Context getActivityContext() {
        return mActivityContext;
    }

    public void setActivityContext(Activity activityContext) {
        mActivityContext = activityContext;
    }

    /**
     * 获取JuHeApplication的Context
     */
    private Context getJuheAppContext() {
        // Every asset, resource, settings and system-service read in this class goes through this
        // context, so each depends on JuHeApplication having provided it.
        return JuHeApplication.getContextObject();
    }

    public String getmDeviceId() {
        return mDeviceId;
    }

    public void setmDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    /**
     * 获取签名：appKey + 按key排序的(key+value) + appKey 的MD5小写，跳过sign字段
     */
    public String getSign(JSONObject jsonObject) {
        // The signature is md5(appKey + name1value1 + name2value2 + ... + appKey), with names in
        // ascending TreeSet order and any "sign" field left out. For example, {b:2, a:1, sign:x}
        // with key K hashes "Ka1b2K".
        String key = ConfigManager.instance().getAppKey();
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<String> keyit = jsonObject.keys();
        TreeSet<String> set = new TreeSet<>();
        while (keyit.hasNext()) {
            set.add(keyit.next());
        }
        Iterator<String> inter = set.iterator();
        stringBuilder.append(key);
        while (inter.hasNext()) {
            String name = inter.next();
            if ("sign".equals(name)) {
                continue;
            }
            try {
                // Values go in through toString, so numbers and nested objects enter in their text
                // form; a failing read is printed and that pair is skipped.
                String value = jsonObject.get(name).toString();
                stringBuilder.append(name).append(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stringBuilder.append(key);
        return md5(stringBuilder.toString()).toLowerCase();
    }

    /**
     * 获取签名，Map版本
     */
    public String getSign(Map<String, String> params) {
        // Same layout as the JSONObject version, so a Map and a JSONObject holding the same string
        // pairs give the same signature.
        String key = ConfigManager.instance().getAppKey();
        StringBuilder stringBuilder = new StringBuilder();
        TreeSet<String> set = new TreeSet<>();
        for (String keyItem : params.keySet()) {
            set.add(keyItem);
        }
        Iterator<String> inter = set.iterator();
        stringBuilder.append(key);
        while (inter.hasNext()) {
            String name = inter.next();
            if ("sign".equals(name)) {
                continue;
            }
            try {
                // A null value throws here; it is caught and that key is left out of the signed
                // string.
                String value = params.get(name).toString();
                stringBuilder.append(name).append(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stringBuilder.append(key);
        return md5(stringBuilder.toString()).toLowerCase();
    }

    // MD5，返回大写十六进制字符串，失败时返回null
    public String md5(String data) {
        // Stays null if hashing throws, for example when data is null.
        String reStr = null;
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'};
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            md5.update(data.getBytes());
            byte[] bytes = md5.digest();
            int j = 0;
            char str[] = new char[16 * 2];
            for (int i = 0; i < 16; i++) {
                // Each of the 16 digest bytes becomes two hex chars. For byte 0xA7 (-89 signed),
                // >>>4 & 0xf gives 0xA and & 0xf gives 7, so "A7"; the mask drops the sign bits
                // added by int promotion.
                str[j++] = hexDigits[bytes[i] >>> 4 & 0xf];
                str[j++] = hexDigits[bytes[i] & 0xf];
            }
            reStr = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reStr;
    }

    /**
     * 密码加盐后取MD5小写
     */
    public String getPassword(String password) {
        // Fixed text is placed around the password before hashing, and the result is lowercased
        // like getSign's output.
        return md5("hd" + password + "1n").toLowerCase();
    }

    public Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        // Assets are read through the JuHeApplication context; an IOException, such as a missing
        // file, is printed and null is returned.
        AssetManager am = getJuheAppContext().getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    public Drawable getImageDrawableFromAssetsFile(String fileName) {
        Drawable img = null;
        AssetManager am = getJuheAppContext().getAssets();
        try {
            InputStream is = am.open(fileName);
            // Same lookup as getImageFromAssetsFile but yields a Drawable; an IOException leaves
            // it null.
            img = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * 测试当前网络是否可以联网
     */
    public boolean isNetWorkActive() {
        // Uses the application context, so the check works before any activity is stored.
        ConnectivityManager connectivityManager = (ConnectivityManager) getJuheAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        // Both INTERNET and VALIDATED are required, so a connected network the system has not
        // validated counts as offline. That makes JuheSDK.init fail with -1000.
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // 没有可用的网络
        if (networkCapabilities == null) {
            return false;
        }
        // 网络可以联网
        return networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    }

    /**
     * dip转换px
     */
    public int dpToPx(final int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, cast to 28.
        return (int) (dp * getJuheAppContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public String getRandomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // 62 equals the length of str, so every index is valid and each character is equally
            // likely; a length of 0 returns "".
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 获取当天0点0分0秒的时间戳，单位秒
     */
    public int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        // Resets the hours, minutes and seconds to local midnight; leftover milliseconds vanish in
        // the division by 1000, so any time on one day gives the same value.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // 除以1000是为了转换成秒
        return (int) (calendar.getTime().getTime() / 1000);
    }

    /**
     * 取应用的名称
     */
    public String getAppName() {
        try {
            PackageManager packageManager = getJuheAppContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getJuheAppContext()
                    .getPackageName(), 0);
            // labelRes is 0 when the manifest label is literal text, so nonLocalizedLabel is used
            // instead; any exception returns null.
            int labelRes = packInfo.applicationInfo.labelRes;
            // 清单里直接写的名称没有资源id
            return labelRes != 0 ? getJuheAppContext().getResources().getString(labelRes) : packInfo.applicationInfo.nonLocalizedLabel.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 取平台定义appVersionCode
     */
    public String getAppVersionCode() {
        int versionCode = 0;
        try {
            // The int versionCode is returned as a decimal string, or "0" if the lookup fails.
            versionCode = getJuheAppContext().getPackageManager().getPackageInfo(getJuheAppContext()
                    .getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode + "";
    }

    /**
     * 取平台定义app显示版本
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            versionName = getJuheAppContext().getPackageManager().getPackageInfo(getJuheAppContext()
                    .getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取包名
     */
    public String getPackageName() {
        String packageName = "";
        try {
            packageName = getJuheAppContext().getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * 获取App渠道
     */
    public String getChannelId() {
        // Resolves the "channel" string resource by name. A missing one makes getIdentifier return
        // 0 and getString throw, which yields "".
        try {
            return getJuheAppContext().getResources().
                    getString(getJuheAppContext().getResources().
                            getIdentifier("channel", "string", getJuheAppContext().getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取游戏渠道
     */
    public String getGameChannelId() {
        // 给一个默认值，避免返回null
        String gameChannelId = "";
        try {
            // The channel is compared as text, so only juhe channel 57 reads from DJ_Utils; every
            // other channel reads the "yofi_game_channel" resource.
            if ((ConfigManager.instance().getJuheChannel() + "").equals("57")) {
                return DJ_Utils.getChannelId(getJuheAppContext());
            } else {
                gameChannelId = getJuheAppContext().getResources()
                        .getString(getJuheAppContext().getResources()
                                .getIdentifier("yofi_game_channel", "string",
                                        getJuheAppContext().getPackageName()));
            }
        } catch (Exception ignored) {
        }
        // Any exception on either branch leaves the default empty string.
        return gameChannelId;
    }

    /**
     * 获取设备标识
     */
    public String getUniqueID() {
        String androidId = Settings.Secure.getString(getJuheAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String uniqueId = null;
        // A non-empty ANDROID_ID other than the one excluded value becomes a name-based UUID, so
        // the same id always maps to the same result.
        if (!TextUtils.isEmpty(androidId)
                && !("9774d56d682e549c".equals(androidId))) {
            try {
                uniqueId = UUID.nameUUIDFromBytes(
                        androidId.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Fallback order is the ANDROID_ID UUID, then the Build-based UUID, then a random UUID,
        // which differs on every call.
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = getUUID();
        }
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }
        return uniqueId;
    }

    /**
     * 根据设备信息生成UUID
     */
    private String getUUID() {
        // Builds "35" followed by 13 digits, each the length of a Build field modulo 10; for
        // example, a MODEL of "Pixel 7" contributes 7.
        String devIdShort = "35" +
                (Build.BOARD.length() % 10) +
                (Build.BRAND.length() % 10) +
                (Build.CPU_ABI.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.DISPLAY.length() % 10) +
                (Build.HOST.length() % 10) +
                (Build.ID.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10) +
                (Build.TAGS.length() % 10) +
                (Build.TYPE.length() % 10) +
                (Build.USER.length() % 10);

        String serial = null;
        try {
            serial = Build.SERIAL;
            // The two String hashCodes, sign-extended from int, become the high and low 64 bits of
            // the UUID.
            return new UUID(devIdShort.hashCode(),
                    serial.hashCode()).toString();
        } catch (Exception exception) {
            // If reading or hashing SERIAL throws, such as on a null value, the fixed text
            // "serial" is hashed instead. The UUID then depends only on the Build field lengths.
            serial = "serial"; // 获取失败时使用固定值
            return new UUID(devIdShort.hashCode(),
                    serial.hashCode()).toString();
        }
    }

    /**
     * 取IMEI号，双卡时以逗号分隔
     */
    public String getIMEI() {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getJuheAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getImei(int) is looked up by reflection. Any failure, such as a missing method or a
            // refused permission, makes the whole result "" even if slot 0 was read.
            Method getImei = telephonyManager.getClass().getMethod("getImei", int.class);
            imei = (String) getImei.invoke(telephonyManager, 0);
            String imei2 = (String) getImei.invoke(telephonyManager, 1);
            // Slot 1 is appended only when non-empty, giving "imei0,imei1".
            if (imei2 != null && imei2.length() > 0) {
                imei = imei + "," + imei2;
            }
        } catch (Exception e) {
            imei = "";
        }
        return imei;
    }

    /**
     * 使用activity，读取assets文件
     */
    public String getFromAssets(Activity activity, String fileName) {
        try (InputStreamReader inputReader = new InputStreamReader(
                activity.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String result = "";
            // Lines are joined with no separator, so line breaks are dropped; any read error
            // returns "".
            while ((line = bufReader.readLine()) != null)
                result += line;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
