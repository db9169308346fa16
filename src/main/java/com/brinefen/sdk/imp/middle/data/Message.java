/*
 * Carries one chat message's text, optional bytes, local path or image URL, sender, receiver, time
 * and upload state, and orders messages for display. Each constructor call takes its id from the
 * shared counter SQLFunction.maxMsgId while holding the Message class lock. compareTo orders
 * messages by createTime, then by id, so two messages from the same second fall back to id order.
 */
package com.brinefen.sdk.imp.middle.data;

import com.brinefen.sdk.imp.middle.common.SQLFunction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One chat message as ChatView shows and SQLFunction stores it. A new message takes the next id
 * after the largest stored one (SQLFunction.getMaxMsgId); createTime is in seconds.
 */
public class Message implements Comparable<Message> {
    private long id;
    private long contentId;
    private String content;
    /**
     * Raw bytes. They stay null until setData is called, because the constructors never set them.
     */
    private byte[] data;
    private String path;
    private int type;
    private int msgType;
    private long senderId;
    private long receiverId;
    private long createTime;
    private int flag;
    private long msgId;
    private int uploaded;
    private String imgUrl;

    /**
     * Short form for text messages: path and imgUrl become empty strings, not null.
     */
    public Message(String content, int type, int msgType, long senderId, long receiverId, long createTime) {
        this(content, type, msgType, senderId, receiverId, createTime, "", "");
    }

    public Message(String content, int type, int msgType, long senderId, long receiverId, long createTime, String path, String imgUrl) {
        synchronized (Message.class) {
            // Pre-increment: with the counter at 41 the message gets id 42 and the counter is left
            // at 42. The lock keeps two concurrent constructions from taking the same value.
            this.id = ++SQLFunction.maxMsgId;
        }
        this.content = content;
        this.type = type;
        this.msgType = msgType;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.createTime = createTime;
        this.path = path;
        this.imgUrl = imgUrl;
    }

    @Override
    public int compareTo(Message other) {
        // Long.compare is used instead of subtraction, so times that lie far apart cannot overflow
        // the int result.
        int byTime = Long.compare(createTime, other.createTime);
        return byTime != 0 ? byTime : Long.compare(id, other.id);
    }

    public String getFormatCreateTime() {
        // createTime is in seconds and Date wants milliseconds, e.g. 90 becomes 90000. A new
        // formatter per call avoids sharing a SimpleDateFormat across threads, and the text uses
        // the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(createTime * 1000));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContentId() {
        return contentId;
    }

    public void setContentId(long contentId) {
        this.contentId = contentId;
    }

    public String getContent() {
        return content;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getSenderId() {
        return senderId;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getUploaded() {
        return uploaded;
    }

    public void setUploaded(int uploaded) {
        this.uploaded = uploaded;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
