/*
 * Carries a login result for the game: an access token, a result code and message, the user's name
 * and id, and the channel id. Each field has a getter and setter pair, which is the shape
 * bean-style JSON serializers read.
 */
package com.norretia.juhesdk.middle.data;

/**
 * 返回给游戏的登录结果，由fastjson序列化为JSON字符串
 */
public class JuHeLoginData {
    private String accessToken;
    /**
     * Starts at 0 until set, so an unset code cannot be told apart from an explicit 0.
     */
    private int code;
    private String msg;
    private String userName;
    private String userId;
    private int channelId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }
}
