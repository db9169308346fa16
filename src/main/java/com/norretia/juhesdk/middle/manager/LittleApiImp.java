/*
 * Static facade that forwards SDK requests to WebAPI. The login, update, payment and order calls
 * pass the caller's arguments straight through. Role and stage reports instead fill in the app id
 * and channel from ConfigManager and the device id and app version details from CommonUtils, so
 * ConfigManager.init must have run first. sdkStage also saves the reported stage locally through
 * ConfigManager.
 */
package com.norretia.juhesdk.middle.manager;

import android.content.Context;

import com.norretia.juhesdk.middle.common.Constants;
import com.norretia.juhesdk.middle.common.WebAPI;
import com.norretia.juhesdk.middle.data.GameData;
import com.norretia.juhesdk.middle.data.PayInfo;
import com.norretia.juhesdk.utils.CommonUtils;
import com.norretia.juhesdk.web.WebAPICallback;

public class LittleApiImp {
    public static void juheLogin(int juheAppId,int juheChannel,String ssoid,Integer authType,Integer deviceFlag, WebAPICallback callback){
        WebAPI.login (juheAppId,juheChannel,ssoid,authType,deviceFlag,callback);
    }
    public static void checkUpdate(int juheAppId,int juheChannel,String version,WebAPICallback callback){
        WebAPI.checkUpdate(juheAppId,juheChannel,version,callback);
    }

    public static void pay(String token, int juheAppId, double amount, String goodsDesc, int payTypeId, WebAPICallback callback) {
        WebAPI.pay(token, juheAppId, amount, goodsDesc, payTypeId, callback);
    }

    public static void createOrder(String platformOrderId, PayInfo payInfo, int juheAppId, int payTypeId, String token, WebAPICallback callback){
        WebAPI.createOrder(platformOrderId, payInfo, juheAppId, payTypeId, token, callback);
    }

    public static void checkOrder(int juheAppId, int payTypeId, String token, WebAPICallback callback){
        WebAPI.checkOrder(juheAppId, payTypeId, token, callback);
    }

    public static void  submitGameData(int type,Context context, String token,GameData gameData){
        // type is matched against SUBMIT_TYPE codes 1, 2 and 3; any other value sends nothing.
        if (Constants.SUBMIT_TYPE.CREATE.getValue()==type){
            createRole(context,token,gameData);
        }
        else if(Constants.SUBMIT_TYPE.LOGIN.getValue()==type){
            roleLogin(context,token,gameData);
        }
        else if (Constants.SUBMIT_TYPE.LEVELUP.getValue()==type){
            roleLevel(context,token,gameData);
        }
    }

    public static void  createRole(Context context,String token,GameData gameData){
        int juheAppId= ConfigManager.instance().getAppId();
        String deviceId = CommonUtils.instance().getmDeviceId();
        // WebAPI.createRole takes the channel before the device id, while roleLogin and roleLevel
        // take the device id first; keep each call's argument order matching its WebAPI method.
        WebAPI.createRole(token,juheAppId,gameData,ConfigManager.instance().getJuheChannel(),deviceId);
    }

    public static void  roleLogin(Context context,String token,GameData gameData){
        WebAPI.roleLogin(token,ConfigManager.instance().getAppId(),gameData,CommonUtils.instance().getmDeviceId(),ConfigManager.instance().getJuheChannel());

    }
    public static void roleLevel(Context context,String token,GameData gameData){
        WebAPI.roleLevel(token,ConfigManager.instance().getAppId(),gameData,CommonUtils.instance().getmDeviceId(),ConfigManager.instance().getJuheChannel());
    }

    public static void  sdkStage(Context context,int stage,boolean containDeviceId){
        int juheAppId = ConfigManager.instance().getAppId();
        // When containDeviceId is false the report carries an empty device id rather than omitting
        // it.
        String deviceId = "";

        if (containDeviceId){
            deviceId = CommonUtils.instance().getmDeviceId();
        }
        int channel = ConfigManager.instance().getJuheChannel();

        WebAPI.sdkStage(stage,CommonUtils.instance().getAppVersionName(),CommonUtils.instance().getAppVersionCode(),CommonUtils.instance().getPackageName(),deviceId,channel,juheAppId);
        // The stage is saved under SDK_STAGE, so ConfigManager.init reloads it into getSdkStage
        // after a restart.
        ConfigManager.instance().setSdkStage(stage);
    }
    /**
     * Unlike sdkStage, this always sends the device id, along with the caller's stage.
     */
    public static void  gameStage(String stage){
        String deviceId = CommonUtils.instance().getmDeviceId();
        int juheAppId =  ConfigManager.instance().getAppId();
        int channel = ConfigManager.instance().getJuheChannel();
        // The stage string goes out exactly as given and, unlike sdkStage, is not stored locally.
        WebAPI.gameStage(stage,CommonUtils.instance().getAppVersionName(),CommonUtils.instance().getAppVersionCode(),CommonUtils.instance().getPackageName(),deviceId,channel,juheAppId);
    }
}
