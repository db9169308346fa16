/*
 * Keeps one process-wide OkHttp WebSocket to the chat server and turns its JSON frames into
 * Handler messages. init stores the url, the handler and the user, and then connect opens a socket
 * and queues a join frame and one keepAlive. Every listener callback carries the socket it came
 * from, and post forwards only while that socket is still the current one. This way a replaced or
 * cleared socket can no longer reach the chat screen. status is volatile because onFailure writes
 * it on OkHttp's thread, and chat reads it to decide whether to reconnect before sending.
 */
package com.brinefen.sdk.socket;

import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brinefen.sdk.imp.middle.data.Chat;
import com.brinefen.sdk.imp.middle.data.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The customer-service chat socket. Frames are JSON objects named by "cmd": the app sends join
 * (with the user), chat, keepAlive and leave; the server sends time, unread and chat. What arrives
 * goes to the chat's Handler: 2 a message (Chat), 3 the unread messages (List of Chat), 4 the
 * server time in ms (Long), 5 the number of unread messages about to load (Integer), 6 the socket
 * is open and keep-alive may start.
 */
public class SocketManager {
    private static final String TAG = "YofiSocket";
    /** setSocketManagerStatus: 0 the socket is up, 1 it is down (the next chat connects again). */
    private static final int STATUS_DOWN = 1;
    private static final SocketManager INSTANCE = new SocketManager();

    /**
     * One client serves every socket this manager opens.
     */
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket webSocket;
    private Handler handler;
    private String url;
    private User user;
    private volatile int status;

    public static SocketManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must be called before anything else: send drops frames while there is no socket, and chat
     * reconnects only once url is set.
     */
    public synchronized void init(String url, Handler handler, User user) {
        this.url = url;
        this.handler = handler;
        this.user = user;
        connect();
    }

    private synchronized void connect() {
        // cancel drops the old socket at once, along with anything still queued on it. Its later
        // callbacks no longer match webSocket, so post and onFailure ignore them.
        if (webSocket != null) {
            webSocket.cancel();
        }
        // Marked up before the new socket opens, so a chat sent right now queues on this socket
        // instead of triggering another connect.
        status = 0;
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                post(socket, 6, null);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                JSONObject json = JSON.parseObject(text);
                String cmd = json.getString("cmd");
                // A frame whose cmd matches none of the three branches is ignored.
                if ("time".equals(cmd)) {
                    post(socket, 4, json.getLong("time"));
                } else if ("chat".equals(cmd)) {
                    post(socket, 2, Chat.fromJson(json.getJSONObject("chat")));
                } else if ("unread".equals(cmd)) {
                    JSONArray array = json.getJSONArray("list");
                    List<Chat> list = new ArrayList<Chat>();
                    for (int i = 0; i < array.size(); i++) {
                        list.add(Chat.fromJson(array.getJSONObject(i)));
                    }
                    // The count (what 5) is queued before the list (what 3), and a Handler
                    // delivers messages in the order they were queued. An empty list still posts a
                    // count of 0.
                    post(socket, 5, list.size());
                    post(socket, 3, list);
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Log.e(TAG, "chat socket failed: " + t);
                // A late failure from a socket that was already replaced or cleared must not mark
                // the current one down.
                if (socket == webSocket) {
                    status = STATUS_DOWN;
                }
            }
        });
        // queued ahead of anything sent later, they go out first once the socket is open
        JSONObject join = frame("join");
        join.put("user", user.toJson());
        send(join);
        keepAlive();
    }

    /**
     * Synchronized so that the comparison with webSocket and the read of handler agree with clear
     * and connect running on other threads.
     */
    private synchronized void post(WebSocket socket, int what, Object obj) {
        if (socket == webSocket && handler != null) {
            // obtainMessage takes a pooled Message, and the handler receives it on its own
            // Looper's thread.
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    private static JSONObject frame(String cmd) {
        JSONObject json = new JSONObject();
        json.put("cmd", cmd);
        return json;
    }

    private synchronized void send(JSONObject json) {
        // Before init or after clear there is no socket, so the frame is dropped without any
        // error.
        if (webSocket != null) {
            webSocket.send(json.toJSONString());
        }
    }

    public synchronized void chat(Chat chat) {
        // A reconnect reuses the url, handler and user from init, so a fresh join is queued ahead
        // of this chat. clear does not change status, so after clear this chat is dropped unless a
        // failure had marked the socket down.
        if (status == STATUS_DOWN && url != null) {
            connect();
        }
        JSONObject json = frame("chat");
        json.put("chat", chat.toJson());
        send(json);
    }

    /**
     * Not synchronized itself, but send takes the lock.
     */
    public void keepAlive() {
        send(frame("keepAlive"));
    }

    public void leaveChat() {
        send(frame("leave"));
    }

    /** Closes the socket once what is queued is sent, and forgets the chat. */
    public synchronized void clear() {
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            webSocket.close(1000, "leave");
        }
        // With both fields cleared, post drops everything that still arrives from the closing
        // socket.
        webSocket = null;
        handler = null;
    }

    /**
     * Not synchronized; the volatile field makes the new value visible to the next chat call on
     * any thread.
     */
    public void setSocketManagerStatus(int status) {
        this.status = status;
    }
}
