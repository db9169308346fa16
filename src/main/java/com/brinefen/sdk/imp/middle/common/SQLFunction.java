/*
 * Each call opens the app-private database through the application context, creates the chat table
 * if needed, runs one statement and closes it, so no handle is kept between calls. Rows hold the
 * fifteen COLUMNS in order; per-player reads filter on uuid and sort newest first by createTime,
 * then id. Of the two static fields, only maxMsgId is written here, by getMaxMsgId.
 */
package com.brinefen.sdk.imp.middle.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brinefen.sdk.imp.middle.data.Content;
import com.brinefen.sdk.imp.middle.data.Message;

import java.util.ArrayList;

/**
 * The chat history of the customer-service chat, kept in SQLite (one row a message).
 */
public class SQLFunction {
    /** The service conversation of the logged-in player; set at login. */
    public static Content content;
    /** The largest message id given out; a new Message takes the next one. */
    public static long maxMsgId;

    /**
     * insertChat binds values in this order and queryChatPage reads indexes 0 to 14 by it, so a
     * change here shifts both.
     */
    private static final String COLUMNS = "id, uuid, contentId, content, data, path, type, msgType, senderId, receiverId, createTime, flag, msgId, uploaded, imgUrl";

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.getApplicationContext().openOrCreateDatabase("yofi_chat.db", Context.MODE_PRIVATE, null);
        // if not exists makes this a no-op after the first open; the table has no key or index, so
        // ids are whatever callers insert.
        db.execSQL("create table if not exists chat(id integer, uuid text, contentId integer, content text, data blob, path text, type integer, msgType integer, senderId integer, receiverId integer, createTime integer, flag integer, msgId integer, uploaded integer, imgUrl text)");
        return db;
    }

    private static long queryLong(Context context, String sql, String... args) {
        SQLiteDatabase db = open(context);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // An empty result, or the NULL that max() gives on an empty table, reads as 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            db.close();
        }
    }

    /** The stored conversation id, 1 when nothing is stored yet. */
    public static long getContentId(Context context) {
        // For example, an empty table gives 0, raised to 1, while stored contentIds 2 and 5 give
        // 5.
        return Math.max(1, queryLong(context, "select max(contentId) from chat"));
    }

    /** Reads the largest stored message id, so that new messages continue after it. */
    public static long getMaxMsgId(Context context) {
        // Also caches the result in maxMsgId for callers that number new messages.
        maxMsgId = queryLong(context, "select max(id) from chat");
        return maxMsgId;
    }

    /** The agent of the player's latest message, 0 when there is none. */
    public static long getReceiveId(Context context, String uuid) {
        return queryLong(context, "select receiverId from chat where uuid = ? order by createTime desc, id desc limit 1", uuid);
    }

    /** obj holds the values of COLUMNS in order; the 15th (imgUrl) may be left off. */
    public static void insertChat(Context context, Object[] obj) {
        // 14 values drop the trailing ", imgUrl" from the column list; any other count is taken as
        // all 15.
        String columns = obj.length == 15 ? COLUMNS : COLUMNS.substring(0, COLUMNS.lastIndexOf(','));
        SQLiteDatabase db = open(context);
        try {
            // One placeholder per value: the obj.length - 1 NUL chars each become ",?", so 15
            // values give "?" plus 14 ",?"; values are bound, not spliced into the SQL.
            db.execSQL("insert into chat(" + columns + ") values(?" + new String(new char[obj.length - 1]).replace("\0", ",?") + ")", obj);
        } finally {
            db.close();
        }
    }

    /** obj: contentId, flag, uploaded, id. */
    public static void update(Context context, Object[] obj) {
        SQLiteDatabase db = open(context);
        try {
            db.execSQL("update chat set contentId = ?, flag = ?, uploaded = ? where id = ?", obj);
        } finally {
            db.close();
        }
    }

    /** obj: id. */
    public static void deleteChat(Context context, Object[] obj) {
        SQLiteDatabase db = open(context);
        try {
            db.execSQL("delete from chat where id = ?", obj);
        } finally {
            db.close();
        }
    }

    /** The player's messages, newest first, num of them from start. */
    public static ArrayList<Message> queryChatPage(Context context, String uuid, int start, int num) {
        ArrayList<Message> list = new ArrayList<Message>();
        SQLiteDatabase db = open(context);
        // limit and offset are bound as text; for example, start 20 and num 10 return the 21st to
        // 30th newest messages.
        try (Cursor c = db.rawQuery("select " + COLUMNS + " from chat where uuid = ? order by createTime desc, id desc limit ? offset ?",
                new String[]{uuid, String.valueOf(num), String.valueOf(start)})) {
            while (c.moveToNext()) {
                // Indexes follow COLUMNS: 3 content, 6 type, 7 msgType, 8 senderId, 9 receiverId,
                // 10 createTime, 5 path, 14 imgUrl; uuid and msgId are not read back.
                Message message = new Message(c.getString(3), c.getInt(6), c.getInt(7), c.getLong(8), c.getLong(9), c.getLong(10), c.getString(5), c.getString(14));
                message.setId(c.getLong(0));
                message.setContentId(c.getLong(2));
                message.setData(c.getBlob(4));
                message.setFlag(c.getInt(11));
                message.setUploaded(c.getInt(13));
                list.add(message);
            }
        } finally {
            db.close();
        }
        return list;
    }
}
