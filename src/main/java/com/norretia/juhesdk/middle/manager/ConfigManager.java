/*
 * Lazily created singleton that copies the SDK settings from the app's string resources into a
 * private "Juhe" SharedPreferences file, then serves them to the rest of the SDK. init must run
 * before any getter, because settings, localEditor and channelMap are only created there. On the
 * first successful run it stores app id, channel, app key and, for channels 1 and 22, the splash
 * type, and marks JUHE_INITIALIZED. Later runs skip the copy, so getters return the stored values.
 * On every run the debug flag is re-read from manifest meta-data and the SDK stage is reloaded
 * from preferences; setSdkStage writes the stage back.
 */
package com.norretia.juhesdk.middle.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.norretia.juhesdk.middle.common.Constants;

import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
    static ConfigManager ins;
    private Map<Integer,String> channelMap;
    private SharedPreferences settings = null;
    private boolean initialized = false;
    private boolean isDebug = false;
    private int sdkStage = 0;
    /**
     * The instance is created on the first call and kept; creating it does not load anything until
     * init is called.
     */
    public static ConfigManager instance(){
        if (ins==null){
            ins = new ConfigManager();
        }
        return ins;
    }
    private SharedPreferences.Editor localEditor;

    /**
     * Every call rebuilds channelMap and the editor, but the resource copy below happens only
     * while JUHE_INITIALIZED is absent.
     */
    public void init(Context context){
        // channel id -> implementation class name
        channelMap = new HashMap<>();
        // Keys are channel ids as stored under JUHE_CHANNEL; ids with no entry, such as 29 or 37,
        // resolve to entry 0 in getChannelClassName.
        channelMap.put(0,"com.norretia.juhesdk.middle.channel.DefaultImp");
        channelMap.put(1,"com.norretia.juhesdk.middle.channel.YoFiImp");
        channelMap.put(2,"com.norretia.juhesdk.middle.channel.SQImp");
        channelMap.put(3,"com.norretia.juhesdk.middle.channel.OPPOImp");
        channelMap.put(4,"com.norretia.juhesdk.middle.channel.VIVOImp");
        channelMap.put(5,"com.norretia.juhesdk.middle.channel.CoolPayImp");
        channelMap.put(6,"com.norretia.juhesdk.middle.channel.AmigoPlayImp");
        channelMap.put(7,"com.norretia.juhesdk.middle.channel.LenovoImp");
        channelMap.put(8,"com.norretia.juhesdk.middle.channel.MeizuImp");
        channelMap.put(9,"com.norretia.juhesdk.middle.channel.HuaweiImp");
        channelMap.put(10,"com.norretia.juhesdk.middle.channel.YSDKImp");
        channelMap.put(11,"com.norretia.juhesdk.middle.channel.UCImp");
        channelMap.put(12,"com.norretia.juhesdk.middle.channel.G360Imp");
        channelMap.put(13,"com.norretia.juhesdk.middle.channel.BaiduImp");
        channelMap.put(14,"com.norretia.juhesdk.middle.channel.MiImp");
        channelMap.put(15,"com.norretia.juhesdk.middle.channel.BiliImp");
        channelMap.put(16,"com.norretia.juhesdk.middle.channel.G4399Imp");
        channelMap.put(17,"com.norretia.juhesdk.middle.channel.HeiShaImp");
        channelMap.put(18,"com.norretia.juhesdk.middle.channel.NubiaImp");
        channelMap.put(19,"com.norretia.juhesdk.middle.channel.MumuImp");
        channelMap.put(20,"com.norretia.juhesdk.middle.channel.TapTapImp");
        channelMap.put(21,"com.norretia.juhesdk.middle.channel.GbImp");
        channelMap.put(22,"com.norretia.juhesdk.middle.channel.YuMingImp");
        channelMap.put(23,"com.norretia.juhesdk.middle.channel.ZhongChenImp");
        channelMap.put(24,"com.norretia.juhesdk.middle.channel.LdImp");
        channelMap.put(25,"com.norretia.juhesdk.middle.channel.NoxImp");
        channelMap.put(26,"com.norretia.juhesdk.middle.channel.YouXiFanImp");
        channelMap.put(27,"com.norretia.juhesdk.middle.channel.GpImp");
        channelMap.put(28,"com.norretia.juhesdk.middle.channel.XiaoqiImp");
        channelMap.put(30,"com.norretia.juhesdk.middle.channel.UmarkImp");
        channelMap.put(31,"com.norretia.juhesdk.middle.channel.QidianImp");
        channelMap.put(32,"com.norretia.juhesdk.middle.channel.UmarkSdkImp");
        channelMap.put(33,"com.norretia.juhesdk.middle.channel.YeHuaImp");
        channelMap.put(34,"com.norretia.juhesdk.middle.channel.SiPuImp");
        channelMap.put(35,"com.norretia.juhesdk.middle.channel.BwhImp");
        channelMap.put(36,"com.norretia.juhesdk.middle.channel.ChangMengImp");
        channelMap.put(38,"com.norretia.juhesdk.middle.channel.HonorImp");
        channelMap.put(39,"com.norretia.juhesdk.middle.channel.TTsdkImp");
        channelMap.put(40,"com.norretia.juhesdk.middle.channel.g233Imp");
        channelMap.put(41,"com.norretia.juhesdk.middle.channel.mumayiImp");
        channelMap.put(42,"com.norretia.juhesdk.middle.channel.DownJoyImp");
        channelMap.put(43,"com.norretia.juhesdk.middle.channel.SamSungImp");
        channelMap.put(44,"com.norretia.juhesdk.middle.channel.WuFanImp");
        channelMap.put(57,"com.norretia.juhesdk.middle.channel.HuanXiImp");
        channelMap.put(64,"com.norretia.juhesdk.middle.channel.YouGuImp");

        Log.d("channelMapInit","init");
        if (settings == null){
            settings = context.getSharedPreferences("Juhe",Context.MODE_PRIVATE);
        }
        localEditor = settings.edit();
        // SDK_STAGE is written with putInt, so its value is cast back to int; a stored 3 gives
        // sdkStage 3, and an absent key leaves it at 0.
        Map<String,Object> json = (Map<String, Object>) settings.getAll();
        if (json.containsKey(Constants.SDK_STAGE)){
            sdkStage= (int) json.get(Constants.SDK_STAGE);
        }

        try {
            String juheAppId = null;
            String juheAppKey = null;
            String juheChannel= null;
            int cId =0;
            int aId =0;

            String packageName = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // Returning here skips the commit, so initialized stays false.
            if(appInfo==null)return;

            if(appInfo.metaData!=null){
                // This is read on every init, even after the first-run copy; a missing key yields
                // false.
                isDebug = appInfo.metaData.getBoolean(Constants.JUHE_IS_DEBUG);
            }

            // resource values are only copied into the preferences once
            if (settings.getBoolean(Constants.JUHE_INITIALIZED, false)){
                // On runs after the first, this return also skips setting initialized, so the
                // field is true only during the run that copied the values.
                return;
            }
            // getIdentifier returns 0 when the resource is missing. getString(0) then throws
            // Resources.NotFoundException, which the catch below does not handle.
            int appIdRes = context.getResources().getIdentifier(Constants.JUHE_APPID, "string", context.getPackageName());
            juheAppId = context.getResources().getString(appIdRes);
            if (juheAppId != null){
                // Surrounding spaces are trimmed, so " 1001 " gives 1001; non-numeric text throws
                // NumberFormatException out of init.
                aId = Integer.parseInt(juheAppId.trim());
            }
            localEditor.putInt(Constants.JUHE_APPID,aId);

            int channelRes = context.getResources().getIdentifier(Constants.JUHE_CHANNEL, "string", context.getPackageName());
            juheChannel = context.getResources().getString(channelRes);
            if (juheChannel != null){
                cId = Integer.parseInt(juheChannel.trim());
            }
            localEditor.putInt(Constants.JUHE_CHANNEL,cId);

            int appKeyRes = context.getResources().getIdentifier(Constants.JUHE_APPKEY, "string", context.getPackageName());
            juheAppKey = context.getResources().getString(appKeyRes);
            localEditor.putString(Constants.JUHE_APPKEY,juheAppKey);

            // Only channels 1 and 22 need a SPLASH_TYPE string resource; for others getSplashType
            // falls back to "default".
            if(cId==1||cId==22){
                int splashTypeRes = context.getResources().getIdentifier(Constants.SPLASH_TYPE, "string", context.getPackageName());
                String splashType = context.getResources().getString(splashTypeRes);
                localEditor.putString(Constants.SPLASH_TYPE,splashType);
            }

            // The flag is staged in the same editor as the values, so the commit below persists
            // them together.
            localEditor.putBoolean(Constants.JUHE_INITIALIZED, true);


        } catch (PackageManager.NameNotFoundException e) {
            // This is reached only from getApplicationInfo, before anything is staged, so nothing
            // is persisted.
            e.printStackTrace();
            return;
        }
        // commit writes synchronously; until it succeeds, getters return their defaults, for
        // example 0 for the app id.
        localEditor.commit();
        this.initialized = true;

    }
    public int getAppId(){
        return settings.getInt(Constants.JUHE_APPID,0);
    }
    public Boolean getIsDebug(){
        return isDebug;
    }
    public int getJuheChannel(){
        return settings.getInt(Constants.JUHE_CHANNEL,0);
    }
    public String getAppKey(){
        return settings.getString(Constants.JUHE_APPKEY,"");
    }
    /**
     * Channel 9 maps to HuaweiImp, while an unmapped channel such as 29 maps to the entry for id
     * 0.
     */
    public String getChannelClassName(){
        int channelId = getJuheChannel();
        Log.d("channelId",channelId+"");
        if (channelMap.containsKey(channelId)){
            return channelMap.get(channelId);
        }
        return channelMap.get(0);
    }
    public int getSdkStage(){
        return sdkStage;
    }
    /**
     * The stage is persisted at once through the shared editor; the commit also flushes any other
     * edits still pending on it.
     */
    public void setSdkStage(int stage){
        this.sdkStage = stage;
        localEditor.putInt(Constants.SDK_STAGE,stage);
        localEditor.commit();
    }
    public String getSplashType(){
        // The fallback "default" applies whenever init stored no splash type.
        return settings.getString(Constants.SPLASH_TYPE,"default");
    }
}
