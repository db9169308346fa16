/*
 * Shared string keys and fixed values for the SDK. ConfigManager uses several of these keys in
 * three places: as names of app string resources, as SharedPreferences keys and, for
 * JUHE_IS_DEBUG, as a manifest meta-data key. SUBMIT_TYPE gives the integer codes that
 * LittleApiImp.submitGameData uses to route role reports.
 */
package com.norretia.juhesdk.middle.common;

public class Constants {
    public static final String JUHE_APPID ="JUHE_APPID";
    public static final String JUHE_APPKEY ="JUHE_APPKEY";
    public static final String JUHE_INITIALIZED ="JUHE_INITIALIZED";
    public static final String VERSION = "v1";
    public static final String SIGN_NAME = "sign";
    public static final String CLIENT_VERSION ="1";
    public static final String SERVER_URL ="https://gateway.example/";
    public static final String DEBUG_SERVER_URL ="https://sdktest.gateway.example/";
    public static final String TAG = "JuheSdk";
    public static final String SDK_STAGE = "SDK_STAGE";
    /**
     * The value "IS_DEBUG" is the manifest meta-data key that ConfigManager.init reads with
     * getBoolean.
     */
    public static final String JUHE_IS_DEBUG = "IS_DEBUG";
    public static final String JUHE_CHANNEL = "JUHE_CHANNEL";
    public static final String FUNCTION_CODE = "FUNCTION_CODE";
    public static final String MAIN_ACTIVITY = "Juhe.MainActivity.Path";
    public static final String SPLASH_TYPE = "SPLASH_TYPE";
    public static final int FUNC_CODE_LOGIN = 1;
    /**
     * Codes 1, 2 and 3 are compared with the plain int type passed to LittleApiImp.submitGameData,
     * so the order here does not matter but the numbers do.
     */
    public enum SUBMIT_TYPE {
        CREATE(1),LOGIN(2),LEVELUP(3);
        private int value;
        SUBMIT_TYPE(int i){
            value = i;
        }
        public int getValue(){
            return value;
        }
        /**
         * This changes the value on the single shared enum constant, so every later submitGameData
         * comparison sees the new code.
         */
        public void setValue(int i){
            value = i;
        }
    }
}
