/*
 * Lists the error codes the SDK hands back to the game, each pairing a fixed negative code with a
 * short Chinese message.
 */
package com.norretia.juhesdk.middle.common;

/**
 * 聚合SDK返回给游戏的错误码和说明
 */
public enum JUHE_RESULT {
    INIT_ERROR(-1001, "初始化失败"),
    SERVER_ERROR(-1002, "服务器返回错误"),
    JSON_EXCEPTION(-1003, "数据解析错误"),
    NETWORK_ERROR(-1004, "网络错误"),
    YOFI_ERROR(-1005, "YoFi渠道错误");

    public final int code;
    public final String msg;

    JUHE_RESULT(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
