/*
 * An immutable snapshot of the player and the device. toJson turns it into the fastjson object
 * that SocketManager sends inside its join frame.
 */
package com.brinefen.sdk.imp.middle.data;

import com.alibaba.fastjson.JSONObject;

/**
 * The player as the chat server learns it when the socket joins.
 */
public class User {
    /**
     * The ids and flags keep their numeric types in the JSON: userId goes out as a long, while
     * gameId, systemType and online go out as ints.
     */
    private final long userId;
    private final String nickname;
    private final String model;
    private final String os;
    private final String appVersion;
    private final String phone;
    private final int gameId;
    private final String avatar;
    private final String email;
    private final int systemType;
    private final String sdkVersion;
    private final int online;

    public User(long userId, String nickname, String model, String os, String appVersion, String phone, int gameId,
                String avatar, String email, int systemType, String sdkVersion, int online) {
        this.userId = userId;
        this.nickname = nickname;
        this.model = model;
        this.os = os;
        this.appVersion = appVersion;
        this.phone = phone;
        this.gameId = gameId;
        this.avatar = avatar;
        this.email = email;
        this.systemType = systemType;
        this.sdkVersion = sdkVersion;
        this.online = online;
    }

    public JSONObject toJson() {
        // Builds a new object on each call. The keys are literal strings, not names taken from the
        // fields, so renaming a field leaves the frame unchanged while editing a key changes what
        // the server receives.
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("nickname", nickname);
        json.put("model", model);
        json.put("os", os);
        json.put("appVersion", appVersion);
        json.put("phone", phone);
        json.put("gameId", gameId);
        json.put("avatar", avatar);
        json.put("email", email);
        json.put("systemType", systemType);
        json.put("sdkVersion", sdkVersion);
        json.put("online", online);
        return json;
    }
}
