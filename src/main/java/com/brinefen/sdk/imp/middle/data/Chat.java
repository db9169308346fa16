/*
 * Immutable chat message carrying its sender, receiver, role and server, turned to and from a
 * fastjson object for the socket. The picture is held as a protobuf ByteString and travels as
 * Base64 text under "pic"; the constructor without pic stands for a message with no picture.
 */
package com.brinefen.sdk.imp.middle.data;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;

/**
 * One message on the chat socket (msgType 1 text, 2 picture, 3 end of service), as JSON.
 */
public class Chat {
    private final long senderId;
    private final long receiverId;
    private final int type;
    private final String content;
    /**
     * ByteString.EMPTY when there is no picture, whether the message came from the shorter
     * constructor or from fromJson.
     */
    private final ByteString pic;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    private final int msgType;
    private final String imgUrl;
    private final int gameId;
    private final long createTime;
    private final String senderName;

    public Chat(long senderId, long receiverId, int type, String content, String serverId, String serverName,
                String roleId, String roleName, int msgType, String imgUrl, int gameId, long createTime, String senderName) {
        // Passing ByteString.EMPTY rather than null lets toJson encode pic without a null check.
        this(senderId, receiverId, type, content, ByteString.EMPTY, serverId, serverName, roleId, roleName, msgType, imgUrl, gameId, createTime, senderName);
    }

    public Chat(long senderId, long receiverId, int type, String content, ByteString pic, String serverId, String serverName,
                String roleId, String roleName, int msgType, String imgUrl, int gameId, long createTime, String senderName) {
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.type = type;
        this.content = content;
        this.pic = pic;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.msgType = msgType;
        this.imgUrl = imgUrl;
        this.gameId = gameId;
        this.createTime = createTime;
        this.senderName = senderName;
    }

    public static Chat fromJson(JSONObject json) {
        // A missing pic key gives null and so an empty picture; NO_WRAP matches the encoding
        // toJson writes.
        String pic = json.getString("pic");
        // fastjson's getLongValue and getIntValue give 0 for a missing key, while getString gives
        // null.
        return new Chat(json.getLongValue("senderId"), json.getLongValue("receiverId"), json.getIntValue("type"), json.getString("content"),
                pic == null ? ByteString.EMPTY : ByteString.copyFrom(Base64.decode(pic, Base64.NO_WRAP)),
                json.getString("serverId"), json.getString("serverName"), json.getString("roleId"), json.getString("roleName"),
                json.getIntValue("msgType"), json.getString("imgUrl"), json.getIntValue("gameId"), json.getLongValue("createTime"), json.getString("senderName"));
    }

    /**
     * Every field is written, so toJson followed by fromJson gives back the same values.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("senderId", senderId);
        json.put("receiverId", receiverId);
        json.put("type", type);
        json.put("content", content);
        // NO_WRAP keeps the Base64 on one line, without the line breaks DEFAULT adds every 76
        // characters.
        json.put("pic", Base64.encodeToString(pic.toByteArray(), Base64.NO_WRAP));
        json.put("serverId", serverId);
        json.put("serverName", serverName);
        json.put("roleId", roleId);
        json.put("roleName", roleName);
        json.put("msgType", msgType);
        json.put("imgUrl", imgUrl);
        json.put("gameId", gameId);
        json.put("createTime", createTime);
        json.put("senderName", senderName);
        return json;
    }

    /**
     * Getters exist only for the fields that are read back out; the rest leave only through
     * toJson.
     */
    public long getSenderId() {
        return senderId;
    }

    public String getContent() {
        return content;
    }

    public ByteString getPic() {
        return pic;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public long getCreateTime() {
        return createTime;
    }
}
