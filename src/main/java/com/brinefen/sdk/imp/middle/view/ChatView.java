/*
 * Runs an in-app customer-service chat screen inside a container activity, joining a socket
 * session, a local SQL message store and an HTTP picture upload. The socket layer reports events
 * back through a Handler whose message codes decide what happens. Incoming, unread and outgoing
 * messages are each turned into a Message, added to msgList, drawn by the inner adapter and saved
 * through SQLFunction. History is read from the database ten rows at a time, and a swipe-down
 * prepends older pages. Sent pictures go over the socket and are also uploaded by a background
 * task, which marks the stored row as uploaded once the server accepts it.
 */
package com.brinefen.sdk.imp.middle.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.protobuf.ByteString;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.data.Chat;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.imp.middle.data.User;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.socket.SocketManager;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;
import com.brinefen.sdk.utils.UploadUtil;

import io.reactivex.functions.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance belongs to one container activity and holds its views, message list and heartbeat
 * timer; it also registers itself as the UploadUtil listener, so upload results for any
 * CompressTask come back to onUploadDone.
 */
public class ChatView implements IContainerView, UploadUtil.OnUploadProcessListener {
    private static final String TAG = "YofiChatview";
    /**
     * Replaced wholesale by the list carried in a handler message with code 3; it is not merged
     * with earlier unread batches.
     */
    private List<Chat> unReadMsgList = new ArrayList<Chat>();

    private String url;

    private ListView lvChat;
    private EditText editContent;

    /**
     * Backing list for MyAdapter, ordered oldest first; every change must be followed by
     * notifyDataSetChanged on the UI thread, or the list view goes out of step with it.
     */
    private List<Message> msgList;
    /**
     * Pending-upload queue; each caller offers a message and at once polls it back for a
     * CompressTask, so the queue is empty again between calls.
     */
    private Queue<Message> msgQueue;

    private MyAdapter myAdapter;

    /**
     * Id that outgoing chats are addressed to: read from the database on start, then overwritten
     * by each incoming sender and by unread batches, and reset to 0 when an unread batch ends with
     * an END entry.
     */
    private long receiveId;
    private int gameId;
    private String senderName;
    private Activity containerActivity;
    private String roleId;
    private String roleName;
    private String serverId;
    private String serverName;
    /**
     * Last value delivered by handler code 4 and read by the heartbeat timer thread; while it is
     * still 0 the timer does nothing.
     */
    private long serverTime;

    private Handler chatHandler;
    private Button btnSelect;
    private Button btnSend;

    private ProgressBar loading;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Height that adjustListView compares the summed row heights against to decide when the list
     * should stick to its bottom.
     */
    private int mListViewHeight;


    //分页的起始和条数
    private int start;
    /**
     * Page size for history reads; start advances by this amount on every refresh, so offsets go
     * 0, 10, 20 and so on.
     */
    private final int REFRESH_NUM = 10;
    /**
     * Holds only the most recently read page, not the whole history.
     */
    private ArrayList<Message> dataList;
    //下拉刷新
    private SwipeRefreshLayout swipeRefreshLayout;

    private String jgKey = "";
    /**
     * Remembers the END row whose link was last clicked, so a result code of 101 knows which
     * stored row to delete.
     */
    private Message message;

    /**
     * 初始化窗口
     */
    public ChatView(final VerticalContainerActivity activity, Bundle bundle) {
        containerActivity = activity;

        // Socket events arrive here as messages: 2 is a new message, 3 a batch of unread messages,
        // 4 a server time, 5 a request to show the spinner, 6 a heartbeat start.
        chatHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // A live incoming message: text and picture types are shown and stored, and
                    // any other content type is turned into an END row whose text comes from a
                    // string resource.
                    case 2://receive message
                        final Chat chat = (Chat) msg.obj;
                        long now = System.currentTimeMillis() / 1000;

                        // Replies are always sent to whoever wrote last, so this line moves the
                        // conversation to the newest sender.
                        receiveId = chat.getSenderId();
                        //接收文本消息
                        if (chat.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue()) {
                            // The timestamp is the local time in whole seconds, not a time carried
                            // by the chat; for example 1,700,000,000,123 ms becomes 1,700,000,000.
                            Message message = new Message(chat.getContent(), Constants.MESSAGE_TYPE.RECEIVE.getValue(), Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0, receiveId, now);
                            message.setContentId(SQLFunction.content.getId());
                            msgList.add(message);

                            // Column order that insertChat receives: id, uuid, contentId, content,
                            // data, path, type, msgType, senderId, receiverId, createTime, flag,
                            // msgId, uploaded, then optionally the image URL; this array has
                            // fourteen entries and leaves the image URL off.
                            Object obj[] = new Object[]{
                                    message.getId(),
                                    YoFiSdkImp.instance().getUuid(),
                                    message.getContentId(),
                                    message.getContent(),
                                    message.getData(),
                                    message.getPath(),
                                    message.getType(),
                                    message.getMsgType(),
                                    message.getSenderId(),
                                    message.getReceiverId(),
                                    message.getCreateTime(),
                                    message.getFlag(),
                                    message.getMsgId(),
                                    message.getUploaded(),
                            };
                            SQLFunction.insertChat(activity, obj);
                            adjustListView();
                            myAdapter.notifyDataSetChanged();
                        }
                        //接收图片消息
                        else if (chat.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.PIC.getValue()) {
                            // Incoming pictures keep both the raw bytes from the socket payload
                            // and the image URL; the adapter draws received pictures from the URL
                            // through Glide.
                            Message message = new Message("", Constants.MESSAGE_TYPE.RECEIVE.getValue(), Constants.MESSAGE_CONTENT_TYPE.PIC.getValue(), 0, receiveId, now, "", chat.getImgUrl());
                            message.setContentId(SQLFunction.content.getId());
                            // The protobuf ByteString is copied into a plain byte array so it can
                            // be saved as the data column.
                            message.setData(chat.getPic().toByteArray());
                            message.setFlag(1);
                            msgList.add(message);
                            adjustListView();
                            myAdapter.notifyDataSetChanged();

                            Object obj[] = new Object[]{
                                    message.getId(),
                                    YoFiSdkImp.instance().getUuid(),
                                    message.getContentId(),
                                    message.getContent(),
                                    message.getData(),
                                    message.getPath(),
                                    message.getType(),
                                    message.getMsgType(),
                                    message.getSenderId(),
                                    message.getReceiverId(),
                                    message.getCreateTime(),
                                    message.getFlag(),
                                    message.getMsgId(),
                                    message.getUploaded(),
                                    message.getImgUrl()
                            };
                            SQLFunction.insertChat(containerActivity, obj);
                        } else {
                            // END rows use the creation time sent with the chat, unlike the text
                            // and picture branches, which stamp the local time.
                            Long createTime = chat.getCreateTime();
                            // The visible END text comes from the host's service_btn string;
                            // getView later makes its last four characters clickable.
                            String end = activity.getResources().getString(activity.getResources().getIdentifier("service_btn", "string", activity.getPackageName()));
                            Message endMessage = new Message(end, Constants.MESSAGE_TYPE.END.getValue(), Constants.MESSAGE_CONTENT_TYPE.END.getValue(), 0, receiveId, createTime);
                            endMessage.setContentId(SQLFunction.content.getId());
                            endMessage.setFlag(1);
                            Object obj[] = new Object[]{
                                    endMessage.getId(),
                                    YoFiSdkImp.instance().getUuid(),
                                    endMessage.getContentId(),
                                    endMessage.getContent(),
                                    endMessage.getData(),
                                    endMessage.getPath(),
                                    endMessage.getType(),
                                    endMessage.getMsgType(),
                                    endMessage.getSenderId(),
                                    endMessage.getReceiverId(),
                                    endMessage.getCreateTime(),
                                    endMessage.getFlag(),
                                    endMessage.getMsgId(),
                                    endMessage.getUploaded(),
                            };
                            SQLFunction.insertChat(containerActivity, obj);
                            msgList.add(endMessage);
                            adjustListView();
                            myAdapter.notifyDataSetChanged();
                        }
                        // Every code 2 message hides the spinner that code 5 shows, whatever its
                        // content type.
                        loading.setVisibility(View.GONE);
                        break;
                    case 4:
                        // The cast assumes the sender boxes a Long; any other type would throw
                        // ClassCastException on the UI thread.
                        serverTime = (Long) msg.obj;
                        break;
                    case 5://等待加载消息
                        // Shows the spinner; the count carried in msg.obj is read but only the
                        // visibility changes, and code 2 or 3 hides it again.
                        int num = (Integer) msg.obj;
                        loading.setVisibility(View.VISIBLE);
                        break;
                    case 6://socket keep alive
                        // Restarts the heartbeat timer; keepAlive cancels any earlier timer first,
                        // so repeated code 6 messages never leave two timers running.
                        keepAlive();
                        break;
                    case 3://未读消息
                        // Each unread chat is mapped by content type to a text, picture or END
                        // Message stamped with the local time; every one is saved, but END entries
                        // are never added to the visible list.
                        unReadMsgList = (List<Chat>) msg.obj;
                        for (int i = 0; i < unReadMsgList.size(); i++) {
                            Message message;
                            if (unReadMsgList.get(i).getMsgType() == Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue()) { //文本消息
                                message = new Message(unReadMsgList.get(i).getContent(), Constants.MESSAGE_TYPE.RECEIVE.getValue(), Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0, unReadMsgList.get(i).getSenderId(), System.currentTimeMillis() / 1000);
                            } else if (unReadMsgList.get(i).getMsgType() == Constants.MESSAGE_CONTENT_TYPE.PIC.getValue()) { //图片消息
                                message = new Message(unReadMsgList.get(i).getContent(), Constants.MESSAGE_TYPE.RECEIVE.getValue(), Constants.MESSAGE_CONTENT_TYPE.PIC.getValue(), 0, unReadMsgList.get(i).getSenderId(), System.currentTimeMillis() / 1000, "", unReadMsgList.get(i).getImgUrl());
                            } else {
                                message = new Message(unReadMsgList.get(i).getContent(), Constants.MESSAGE_TYPE.RECEIVE.getValue(), Constants.MESSAGE_CONTENT_TYPE.END.getValue(), 0, unReadMsgList.get(i).getSenderId(), System.currentTimeMillis() / 1000, "", unReadMsgList.get(i).getImgUrl());
                            }
                            message.setContentId(SQLFunction.content.getId());
                            // Set on every pass, so after the loop receiveId reflects the last
                            // unread entry, or 0 when that entry is an END.
                            receiveId = message.getReceiverId();
                            // Adjusting and notifying inside the loop re-measures all rows once
                            // per unread item, so a batch of n messages runs adjustListView n
                            // times.
                            if (message.getMsgType() != Constants.MESSAGE_CONTENT_TYPE.END.getValue()) {
                                msgList.add(message);
                                adjustListView();
                                myAdapter.notifyDataSetChanged();
                            } else {
                                receiveId = 0;
                            }
                            // Unlike the code 2 text branch, this array appends the image URL as a
                            // fifteenth entry for all three content types.
                            Object obj[] = new Object[]{
                                    message.getId(),
                                    YoFiSdkImp.instance().getUuid(),
                                    message.getContentId(),
                                    message.getContent(),
                                    message.getData(),
                                    message.getPath(),
                                    message.getType(),
                                    message.getMsgType(),
                                    message.getSenderId(),
                                    message.getReceiverId(),
                                    message.getCreateTime(),
                                    message.getFlag(),
                                    message.getMsgId(),
                                    message.getUploaded(),
                                    message.getImgUrl()
                            };
                            SQLFunction.insertChat(activity, obj);
                        }
                        loading.setVisibility(View.GONE);
                        break;

                }
            }
        };

        // Integer.parseInt throws NumberFormatException if the app id is not a plain decimal
        // number, and the view is then never built.
        gameId = Integer.parseInt(YoFiSdkImp.instance().getAppId());
        String accessToken = YoFiSdkImp.instance().getAccessToken();
        // The socket address carries the game id and access token as query parameters; the token
        // is appended as it is, with no URL encoding.
        url = YoFiSdkImp.instance().getSocketUrl() + "?gameId=" + gameId + "&accessToken=" + accessToken;
        User user = new User(Long.parseLong(YoFiSdkImp.instance().getUserId()), YoFiSdkImp.instance().getNickname(), YoFiSdkImp.instance().getModel(), YoFiSdkImp.instance().getOS(), CommonUtils.instance().getAppVersionName(containerActivity), YoFiSdkImp.instance().getPhoneNum(), Integer.parseInt(YoFiSdkImp.instance().getAppId()), "", "", Constants.SYSTEM_TYPE.ANDROID.getValue(), YoFiSdkImp.instance().getVersion(), 1);
        // Hands chatHandler to the socket manager, which is how every case above gets its input.
        SocketManager.getInstance().init(url, chatHandler, user);
        // Layouts, ids and strings are found by name with getIdentifier, so the host package must
        // contain yofi_chat and each named id; a missing name resolves to 0 and the matching view
        // lookup then yields null.
        activity.setContentView(activity.getResources().getIdentifier("yofi_chat", "layout", activity.getPackageName()));

        loading = activity.findViewById(activity.getResources().getIdentifier("loading", "id", activity.getPackageName()));

        Button btnBack = activity.findViewById(activity.getResources().getIdentifier("btn_back", "id", activity.getPackageName()));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity does not close the socket, so this listener also cancels
                // the heartbeat, leaves the chat and clears the socket manager itself.
                activity.finish();
                if (mTimer != null) {
                    mTimer.cancel();
                }
                SocketManager.getInstance().leaveChat();
                SocketManager.getInstance().clear();
            }
        });
        btnSelect = activity.findViewById(activity.getResources().getIdentifier("btn_select", "id", activity.getPackageName()));
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RxPermissions permissions = new RxPermissions(activity);
                // RxPermissions emits a single true only when both storage permissions are
                // granted; if either is refused the picker never opens and nothing is shown.
                permissions.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                if (aBoolean) {
                                    getImage();
                                }
                            }
                        });

            }
        });
        roleName = bundle.getString("roleName");
        serverId = bundle.getString("serverId");
        roleId = bundle.getString("roleId");
        serverName = bundle.getString("serverName");
        // An empty default keeps the server and role label of sent rows from showing the word
        // null.
        if (null == serverName) {
            serverName = "";
        }
        senderName = YoFiSdkImp.instance().getNickname();
        editContent = activity.findViewById(activity.getResources().getIdentifier("edit_content", "id", activity.getPackageName()));
        TextView tvChat = activity.findViewById(activity.getResources().getIdentifier("tv_title", "id", activity.getPackageName()));
        tvChat.setText(activity.getResources().getString(activity.getResources().getIdentifier("title_chat", "string", activity.getPackageName())));
        btnSend = activity.findViewById(activity.getResources().getIdentifier("btn_send", "id", activity.getPackageName()));
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input trims to length 0 and gets the content_empty toast instead
                // of being sent.
                String strContent = editContent.getText().toString().trim();
                if (strContent.length() == 0) {
                    ToastUtils.show(activity, activity.getResources().getString(activity.getResources().getIdentifier("content_empty", "string", activity.getPackageName())));
                    return;
                }
                long now = System.currentTimeMillis() / 1000;
                // The message is shown and saved before the socket send, so it stays in the list
                // and the database even if the socket send fails.
                Message message = new Message(strContent, Constants.MESSAGE_TYPE.SEND.getValue(), Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), 0, receiveId, now, "", "");
                message.setContentId(SQLFunction.content.getId());
                msgList.add(message);
                adjustListView();
                myAdapter.notifyDataSetChanged();

                Object obj[] = new Object[]{
                        message.getId(),
                        YoFiSdkImp.instance().getUuid(),
                        message.getContentId(),
                        message.getContent(),
                        message.getData(),
                        message.getPath(),
                        message.getType(),
                        message.getMsgType(),
                        message.getSenderId(),
                        message.getReceiverId(),
                        message.getCreateTime(),
                        message.getFlag(),
                        message.getMsgId(),
                        message.getUploaded(),
                        message.getImgUrl()
                };
                SQLFunction.insertChat(activity, obj);

                // The socket Chat carries the player, the current receiveId, server and role
                // details and the game id; receiveId is 0 until any sender is known.
                Chat chat = new Chat(Long.parseLong(YoFiSdkImp.instance().getUserId()), receiveId, message.getType(), message.getContent(),
                        serverId, serverName, roleId, roleName, Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue(), "",
                        gameId, 0L, senderName);
                SocketManager.getInstance().chat(chat);
                // Cleared only after the send call returns, so an exception in chat() would leave
                // the text in the box.
                editContent.setText("");
            }
        });

        swipeRefreshLayout = activity.findViewById(activity.getResources().getIdentifier("chat_swipe_refresh_layout", "id", activity.getPackageName()));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String uuid = YoFiSdkImp.instance().getUuid();
                // The offset is advanced before the query; the first refresh reads rows 10 to 19,
                // because queryMessage already loaded rows 0 to 9.
                start += REFRESH_NUM;
                dataList = SQLFunction.queryChatPage(containerActivity, uuid, start, REFRESH_NUM);
                if (dataList.size() == 0) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // The page is sorted and then inserted at indices 0..n-1, so older messages land
                // above the current ones in their own order; with a page of three they take
                // positions 0, 1 and 2.
                Collections.sort(dataList);
                for (int i = 0; i < dataList.size(); i++) {
                    msgList.add(i, dataList.get(i));
                    myAdapter.notifyDataSetChanged();
                    lvChat.smoothScrollToPosition(0);
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // lvChat is bound only here, after the refresh listener is set; that listener dereferences
        // lvChat only when a refresh actually runs, by which time the constructor has finished.
        lvChat = activity.findViewById(activity.getResources().getIdentifier("lv_chat", "id", activity.getPackageName()));
        msgList = new ArrayList<Message>();
        msgQueue = new LinkedBlockingDeque<Message>();
        // queryMessage fills msgList before the adapter exists, so msgList must be created first
        // and the adapter attached after it.
        queryMessage();
        myAdapter = new MyAdapter();
        lvChat.setAdapter(myAdapter);
        btnSend.setClickable(true);
        btnSelect.setClickable(true);
        // On older systems the rect stays empty and bottom is 0; otherwise bottom is the display
        // height, and for a 1920-pixel display the list is given 1920 - 480 = 1440 pixels.
        ViewGroup.LayoutParams lp = lvChat.getLayoutParams();
        Rect rect = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            activity.getWindowManager().getDefaultDisplay().getRectSize(rect);
        }
        mListViewHeight = rect.bottom - 480;
        lp.height = mListViewHeight;
        lvChat.setLayoutParams(lp);
        // Runs last because it needs both myAdapter and mListViewHeight to be set.
        adjustListView();

        // UploadUtil holds a single listener, so this replaces any listener an earlier screen
        // registered.
        UploadUtil.getInstance().setOnUploadProcessListener(this);
    }

    private void getImage() {
        // Opens the picker over internal images with request code 0; the container passes the
        // result on to onResult.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
        containerActivity.startActivityForResult(intent, 0);
    }

    /**
     * Cancels the running timer before scheduling a new one so only one heartbeat loop exists at a
     * time.
     */
    private void keepAlive() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d("sendkeepAlive", "start");
                // No time has arrived through handler code 4 yet, so the tick is skipped without
                // sending anything.
                if (0 == serverTime) {
                    return;
                }
                Long now = System.currentTimeMillis();
                // A gap of more than 30,000 between now and serverTime sets socket status 1 and
                // stops the timer; otherwise the send and pick buttons are re-enabled and one
                // heartbeat is sent.
                if ((now - serverTime) > 30 * 1000) {
                    SocketManager.getInstance().setSocketManagerStatus(1);
                    mTimer.cancel();
                } else {
                    btnSend.setClickable(true);
                    btnSelect.setClickable(true);
                    SocketManager.getInstance().keepAlive();
                }
            }
        };
        // First tick after one second, then every heartbeat interval converted to milliseconds; an
        // interval of 20 seconds gives a 20,000 ms period.
        mTimer.schedule(mTimerTask, 1000, YoFiSdkImp.instance().getWsHeartbeatIntervalSecond() * 1000);
    }


    /**
     * The cast holds only while lvChat keeps the MyAdapter set in the constructor.
     */
    private void listRefresh() {
        ((MyAdapter) lvChat.getAdapter()).notifyDataSetInvalidated();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Always returns false; the socket teardown lives in the back button listener, not in this
     * hook.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is used both by the image picker and by the END link screen, so the
        // result code alone decides the branch taken.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Log.d(TAG, "获取图片返回=" + intent.toString() + " resultCode=" + resultCode);

                Uri uri = intent.getData();
                String selectPath = null;
                String[] projection = new String[1];
                projection[0] = MediaStore.Images.Media.DATA;
                // Resolves the picked content URI to a file path through the DATA column;
                // everything below depends on that path.
                Cursor cursor = containerActivity.getContentResolver().query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                selectPath = cursor.getString(columnIndex);
                cursor.close();
                Log.d(TAG, "获取图片地址=" + selectPath);
                Bitmap bitmap = null;

                // The first decode only reads the image bounds, without allocating pixels.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(selectPath, opts);
                // 以原始图片的高宽中较小的为基准
                int scrWidth = opts.outHeight < opts.outWidth ? opts.outHeight : opts.outWidth;
                // The sample size is the smaller side divided by 300 and truncated: 900 gives 3
                // and 250 gives 0, while sides of 100 or less keep the default of 2.
                int options = 2;
                if (scrWidth > 100) {
                    options = (int) ((float) scrWidth / (float) 300);
                }
                opts.inJustDecodeBounds = false;
                // The second decode, with inJustDecodeBounds cleared, produces the scaled bitmap.
                opts.inSampleSize = options;
                bitmap = BitmapFactory.decodeFile(selectPath, opts);
                // When path decoding fails the file is read into memory and decoded from bytes
                // instead; read or open failures are only logged.
                if (bitmap == null) {
                    Log.d(TAG, " BitmapFactory.decodeFile获取失败，已file的形式读取");
                    File theFile = new File(selectPath);
                    // The buffer is one byte longer than the file, and the whole buffer, trailing
                    // byte included, is handed to decodeByteArray.
                    int fileLength = (int) theFile.length() + 1;
                    byte[] fileBytes = new byte[fileLength];
                    try (FileInputStream loadFile = new FileInputStream(theFile.getAbsoluteFile())) {
                        loadFile.read(fileBytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.d(TAG, " FileNotFoundException e " + e.toString());
                    } catch (IOException e) {
                        Log.d(TAG, " IOException e " + e.toString());
                    }
                    bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileLength);
                }
                if (bitmap != null) {
                    Log.d(TAG, "获取图片bitmap成功");
                }
                // PNG is lossless, so the quality value 80 does not change the output bytes.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);

                byte[] bytes = out.toByteArray();
                if (bytes != null) {
                    Log.d(TAG, "转换成字节成功" + bytes);
                }

                long now = System.currentTimeMillis() / 1000;

                //直接发送图片
                Message message = new Message("", Constants.MESSAGE_TYPE.SEND.getValue(), Constants.MESSAGE_CONTENT_TYPE.PIC.getValue(), 0, receiveId, now);
                message.setContentId(SQLFunction.content.getId());
                message.setData(bytes);
                message.setPath(selectPath);
                // The flag column takes the picker intent's flags, whereas received pictures and
                // END rows use a fixed flag of 1.
                message.setFlag(intent.getFlags());
                msgList.add(message);
                adjustListView();
                myAdapter.notifyDataSetChanged();
                // Fourteen columns without the image URL, since a sent picture is stored by its
                // bytes and local path.
                Object obj[] = new Object[]{
                        message.getId(),
                        YoFiSdkImp.instance().getUuid(),
                        message.getContentId(),
                        message.getContent(),
                        message.getData(),
                        message.getPath(),
                        message.getType(),
                        message.getMsgType(),
                        message.getSenderId(),
                        message.getReceiverId(),
                        message.getCreateTime(),
                        message.getFlag(),
                        message.getMsgId(),
                        message.getUploaded(),
                };
                SQLFunction.insertChat(containerActivity, obj);
                // The message is offered and polled straight back, so the new CompressTask always
                // uploads this same message.
                msgQueue.offer(message);
                new CompressTask(containerActivity, msgQueue.poll()).execute();
                // Only the file name goes in the content field; for "/x/y/a.png" this gives
                // "a.png".
                String imgName = selectPath.substring(selectPath.lastIndexOf("/") + 1);
                Chat chat = new Chat(Long.parseLong(YoFiSdkImp.instance().getUserId()), receiveId, message.getType(), imgName,
                        ByteString.copyFrom(bytes), serverId, serverName, roleId, roleName, Constants.MESSAGE_CONTENT_TYPE.PIC.getValue(), "",
                        gameId, 0L, senderName);

                // The picture also travels over the socket as a ByteString copy of the PNG bytes,
                // separately from the HTTP upload started above.
                SocketManager.getInstance().chat(chat);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("YoFiSdk", "chat view send pic exception:" + e.toString());
            }
        } else if (resultCode == 100) {
            // Result code 100 closes the chat screen without changing stored data.
            containerActivity.finish();
        } else if (resultCode == 101) {
            // Uses the row remembered by the END link click; the id is the only argument passed to
            // deleteChat.
            Object obj[] = new Object[]{this.message.getId()};
            SQLFunction.deleteChat(containerActivity, obj);
            containerActivity.finish();
        }
    }

    /**
     * Uploads one sent picture off the UI thread; the Message it holds is handed to UploadUtil and
     * comes back in onUploadDone, so the right database row can be marked.
     */
    class CompressTask extends AsyncTask<Integer, Integer, String> {
        Context mContext;
        Message message;

        public CompressTask(Context context, Message message) {
            this.mContext = context;
            this.message = message;
        }

        @Override
        protected String doInBackground(Integer... params) {

            // Decodes the file at the stored path again, at full size, not the sampled bitmap
            // built in onResult.
            Bitmap bitmap = BitmapFactory.decodeFile(this.message.getPath());
            File zoomFile = CommonUtils.instance().getFile(bitmap);
            String url = "";
            // The endpoint is chosen from the SDK's debug flag; the two addresses differ only in
            // their host.
            if (YoFiSdkImp.instance().getIsDebug()) {
                url = "https://sdktest.gateway.vendor.example/sdk/api/v1/playerCenter/message/send";
            } else {
                url = "https://sdk.gateway.vendor.example/sdk/api/v1/playerCenter/message/send";
            }
            long ms = System.currentTimeMillis();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("accessToken", YoFiSdkImp.instance().getAccessToken());
                jsonObject.put("contentId", String.valueOf(message.getContentId()));
                jsonObject.put("msgType", String.valueOf(message.getMsgType()));
                jsonObject.put("timestamp", String.valueOf(ms));
                // The signature is computed over the four fields put above; if any put throws, the
                // exception is swallowed and the fields that were set are still used.
                jsonObject.put("sign", CommonUtils.instance().getSign(jsonObject));
            } catch (JSONException e) {
            }

            Map<String, String> uploadParams = new HashMap<String, String>();
            uploadParams.put("accessToken", YoFiSdkImp.instance().getAccessToken());
            uploadParams.put("contentId", String.valueOf(message.getContentId()));
            uploadParams.put("msgType", String.valueOf(message.getMsgType()));
            uploadParams.put("timestamp", String.valueOf(ms));
            // The sign value here comes from a second getSign call on jsonObject, which by now
            // also holds the sign entry put above.
            uploadParams.put("sign", CommonUtils.instance().getSign(jsonObject));
            // The file goes in the multipart field named data; the call runs on this background
            // thread, and the task's own result is always null.
            UploadUtil.getInstance().uploadFile(zoomFile, "data", url, uploadParams, message);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Caches one row's views so a recycled row does not repeat its nine getIdentifier and
     * findViewById lookups.
     */
    private static class ViewHolder {
        TextView tvReceive;
        TextView tvSend;
        TextView tvReceiveTime;
        TextView tvSendTime;
        TextView tvServerRole;
        ImageView ivSend;
        ImageView ivReceive;
        ImageView ivContentEnd;
        ImageView ivMsgFailed;
    }

    @Override
    public void initUpload(int total) {
    }

    @Override
    public void onUploadProcess(int uploadSize)  //上传的进度
    {
    }

    @Override
    public void onUploadDone(int responseCode, String message, Message msg) {
        if (responseCode == UploadUtil.UPLOAD_SUCCESS_CODE) {
            msg.setUploaded(1);
            Object obj[] = new Object[]{
                    msg.getContentId(),
                    msg.getFlag(),
                    msg.getUploaded(),
                    msg.getId()
            };
            // The Message object here is the one held by the CompressTask, so uploaded is set on
            // that object and then written to the database.
            SQLFunction.update(containerActivity, obj);
        }
    }

    /**
     * Draws msgList; adjustListView also calls getView with a null convertView to measure rows, so
     * getView must build a complete row from a null view.
     */
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return msgList.size();
        }

        @Override
        public Message getItem(int position) {
            return msgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids move whenever older pages are inserted at the top.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final Message msg = msgList.get(position);
            // Each new row is inflated with the application context and tagged with its holder for
            // later reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(containerActivity.getApplicationContext(), containerActivity.getResources().getIdentifier("yofi_item", "layout", containerActivity.getPackageName()), null);
                viewHolder.tvReceive = convertView.findViewById(containerActivity.getResources().getIdentifier("tv_receive", "id", containerActivity.getPackageName()));
                viewHolder.tvSend = convertView.findViewById(containerActivity.getResources().getIdentifier("tv_send", "id", containerActivity.getPackageName()));
                viewHolder.tvReceiveTime = convertView.findViewById(containerActivity.getResources().getIdentifier("tv_receive_time", "id", containerActivity.getPackageName()));
                viewHolder.tvSendTime = convertView.findViewById(containerActivity.getResources().getIdentifier("tv_send_time", "id", containerActivity.getPackageName()));
                viewHolder.ivSend = convertView.findViewById(containerActivity.getResources().getIdentifier("iv_send", "id", containerActivity.getPackageName()));
                viewHolder.ivReceive = convertView.findViewById(containerActivity.getResources().getIdentifier("iv_receive", "id", containerActivity.getPackageName()));
                viewHolder.ivContentEnd = convertView.findViewById(containerActivity.getResources().getIdentifier("iv_content_end", "id", containerActivity.getPackageName()));
                viewHolder.ivMsgFailed = convertView.findViewById(containerActivity.getResources().getIdentifier("msg_failed", "id", containerActivity.getPackageName()));
                viewHolder.tvServerRole = convertView.findViewById(containerActivity.getResources().getIdentifier("tv_server_role", "id", containerActivity.getPackageName()));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Listeners are rebound on every call because rows are recycled; each one must capture
            // the msg for the current position, not the one the row last showed.
            viewHolder.ivReceive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (msg.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.PIC.getValue()) {
                        popPic(msg);
                    }
                }
            });
            viewHolder.ivSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (msg.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.PIC.getValue()) {
                        popPic(msg);
                    }
                }
            });
            viewHolder.ivMsgFailed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // END rows show only the receive text view, with a link at its end; every other child
            // view is hidden so a recycled row shows nothing left over.
            if (msg.getMsgType() == Constants.MESSAGE_TYPE.END.getValue()) {
                String content = msg.getContent();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                builder.append(content);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Saves the clicked row before launching the container with function code
                        // 22 and its creation time, so a later 101 result can delete it.
                        message = msg;
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("FUNCTION_CODE", 22);
                        bundle.putLong("createTime", msg.getCreateTime());
                        intent.putExtras(bundle);
                        intent.setClass(containerActivity, VerticalContainerActivity.class);
                        containerActivity.startActivityForResult(intent, 0);
                    }
                };
                if (!TextUtils.isEmpty(content)) {
                    // The span covers the last four characters, so for "Rate our service" only
                    // "vice" is clickable; empty content gets no span.
                    builder.setSpan(clickableSpan, content.length() - 4, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.tvReceive.setMovementMethod(LinkMovementMethod.getInstance());
                viewHolder.tvReceive.setText(builder);
                viewHolder.tvReceive.setVisibility(View.VISIBLE);
                viewHolder.tvReceive.setBackgroundResource(0);

                viewHolder.tvReceiveTime.setVisibility(View.GONE);
                viewHolder.tvSendTime.setVisibility(View.GONE);
                viewHolder.tvSend.setVisibility(View.GONE);
                viewHolder.ivSend.setVisibility(View.GONE);
                viewHolder.ivContentEnd.setVisibility(View.GONE);
                viewHolder.ivMsgFailed.setVisibility(View.GONE);
                viewHolder.tvServerRole.setVisibility(View.GONE);
                viewHolder.ivReceive.setVisibility(View.GONE);
            } else if (msg.getType() == Constants.MESSAGE_TYPE.SEND.getValue()) {
                // Sent rows show the time and the server and role label; the text and image views
                // start hidden and the content type turns on one of them.
                viewHolder.tvReceive.setVisibility(View.GONE);
                viewHolder.tvReceiveTime.setVisibility(View.GONE);
                viewHolder.ivReceive.setVisibility(View.GONE);

                viewHolder.tvSendTime.setVisibility(View.VISIBLE);
                viewHolder.tvServerRole.setVisibility(View.VISIBLE);
                viewHolder.tvSendTime.setText(msg.getFormatCreateTime());
                String serverRole = serverName + " " + roleName;
                viewHolder.tvServerRole.setText(serverRole);

                viewHolder.tvSend.setVisibility(View.GONE);
                viewHolder.ivSend.setVisibility(View.GONE);
                viewHolder.ivContentEnd.setVisibility(View.GONE);
                viewHolder.ivMsgFailed.setVisibility(View.GONE);

                if (msg.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue()) {
                    viewHolder.tvSend.setVisibility(View.VISIBLE);
                    viewHolder.tvSend.setAutoLinkMask(Linkify.ALL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        viewHolder.tvSend.setTextIsSelectable(true);
                    }
                    // With Linkify.ALL, addresses, numbers and web links in sent text become
                    // links, on top of the HTML links getClickableHtml finds.
                    viewHolder.tvSend.setText(getClickableHtml(msg.getContent()));
                    viewHolder.tvSend.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    viewHolder.ivSend.setVisibility(View.VISIBLE);
                    // Sent pictures are decoded from the bytes stored with the message on every
                    // bind, not loaded from the path.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(msg.getData(), 0, msg.getData().length);
                    if (bitmap != null) {
                        Log.d(TAG, "展示图片获取bitmap成功 ");
                    }
                    BitmapDrawable bd = new BitmapDrawable(containerActivity.getResources(), bitmap);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // On releases before JELLY_BEAN the background is not set and the sent
                        // image view shows nothing.
                        viewHolder.ivSend.setBackground(bd);
                    }
                    ViewGroup.LayoutParams layoutparams = viewHolder.ivSend.getLayoutParams();
                    layoutparams.height = 400;
                    layoutparams.width = 250;
                    viewHolder.ivSend.setLayoutParams(layoutparams);
                }
            } else if (msg.getType() == Constants.MESSAGE_TYPE.RECEIVE.getValue()) {
                // Received rows hide every view except the receive time, then turn on either the
                // text or the image view.
                viewHolder.tvSend.setVisibility(View.GONE);
                viewHolder.tvSendTime.setVisibility(View.GONE);
                viewHolder.tvReceiveTime.setVisibility(View.VISIBLE);

                viewHolder.tvReceiveTime.setText(msg.getFormatCreateTime());
                viewHolder.ivSend.setVisibility(View.GONE);
                viewHolder.tvReceive.setVisibility(View.GONE);
                viewHolder.ivReceive.setVisibility(View.GONE);
                viewHolder.ivContentEnd.setVisibility(View.GONE);
                viewHolder.ivMsgFailed.setVisibility(View.GONE);
                viewHolder.tvServerRole.setVisibility(View.GONE);

                if (msg.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.TEXT.getValue()) {
                    viewHolder.tvReceive.setVisibility(View.VISIBLE);
                    // Received text autolinks only web URLs, unlike sent text, which links every
                    // kind Linkify knows.
                    viewHolder.tvReceive.setAutoLinkMask(Linkify.WEB_URLS);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        viewHolder.tvReceive.setTextIsSelectable(true);
                    }
                    viewHolder.tvReceive.setText(getClickableHtml(msg.getContent()));
                    viewHolder.tvReceive.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    viewHolder.ivReceive.setVisibility(View.VISIBLE);
                    // Glide loads received pictures from their URL, and the view is then forced to
                    // 400 by 250 pixels like sent pictures.
                    Glide.with(containerActivity).load(msg.getImgUrl()).into(viewHolder.ivReceive);
                    ViewGroup.LayoutParams layoutparams = viewHolder.ivReceive.getLayoutParams();
                    layoutparams.height = 400;
                    layoutparams.width = 250;
                    viewHolder.ivReceive.setLayoutParams(layoutparams);
                }
            }
            return convertView;
        }

        /**
         * 使超链接可以点击
         */
        private void setLinkClickable(SpannableStringBuilder clickableHtmlBuilder,
                                      final URLSpan urlSpan) {
            // Lays a ClickableSpan over the exact range of the given URLSpan, keeping its flags
            // range; the URLSpan itself stays in place.
            int start = clickableHtmlBuilder.getSpanStart(urlSpan);
            int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
            int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void onClick(View view) {
                    String url = urlSpan.getURL();
                    if (!TextUtils.isEmpty(url)) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        containerActivity.startActivity(intent);
                    }
                }

                public void updateDrawState(TextPaint ds) {// 设置链接颜色
                    // Draws links in a fixed blue without underline, replacing the default link
                    // style.
                    ds.setColor(Color.parseColor("#6699FF"));
                    ds.setUnderlineText(false);
                }
            };
            clickableHtmlBuilder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }


        /**
         * Parses the message as HTML, so markup in chat text is rendered rather than shown, then
         * adds a browser-opening span over every link found.
         */
        private CharSequence getClickableHtml(String html) {
            Spanned spannedHtml = Html.fromHtml(html);
            SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
            URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
            for (final URLSpan span : urls) {
                setLinkClickable(clickableHtmlBuilder, span);
            }
            return clickableHtmlBuilder;
        }
    }

    /**
     * Loads the newest page, restores receiveId from storage, and resets the paging offset to 0
     * before anything else reads it.
     */
    private void queryMessage() {
        String uuid = YoFiSdkImp.instance().getUuid();
        // A conversation reopened after a restart keeps replying to the same receiver.
        receiveId = SQLFunction.getReceiveId(containerActivity, uuid);
        start = 0;
        dataList = SQLFunction.queryChatPage(containerActivity, uuid, start, REFRESH_NUM);
        // The page is sorted before being appended, so msgList starts in the order the Message
        // comparison defines.
        Collections.sort(dataList);
        Iterator<Message> iter = dataList.iterator();
        while (iter.hasNext()) {
            Message message = iter.next();
            msgList.add(message);
            // 未上传的已发送图片加入待上传队列
            if (message.getType() == Constants.MESSAGE_TYPE.SEND.getValue() && message.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.PIC.getValue() && message.getUploaded() == 0) {
                // A sent picture whose uploaded column is still 0 is uploaded again each time the
                // screen opens, one CompressTask per such picture.
                msgQueue.offer(message);
                new CompressTask(containerActivity, msgQueue.poll()).execute();
            }
        }
    }

    //弹窗显示图片
    private void popPic(Message msg) {
        // Sent pictures open from their local path and received ones from their URL, both through
        // the container with function code 21.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if (msg.getType() == Constants.MESSAGE_TYPE.SEND.getValue()) {   //有path 为发送的图片
            bundle.putString("path", msg.getPath());
        } else {                    //无path 为接收的图片地址
            bundle.putString("path", msg.getImgUrl());

        }
        bundle.putInt("FUNCTION_CODE", 21);
        intent.putExtras(bundle);
        intent.setClass(containerActivity, VerticalContainerActivity.class);
        containerActivity.startActivity(intent);
        // A zero transition means the preview appears with no animation.
        containerActivity.overridePendingTransition(0, 0);
    }

    /**
     * Measures every row with unspecified specs and sums the heights; once the total passes
     * mListViewHeight the list sticks to its bottom and keeps scrolling to new rows.
     */
    private void adjustListView() {
        int totalHeight = 0;
        int height = mListViewHeight;
        for (int i = 0, len = myAdapter.getCount(); i < len; i++) {
            // Builds a fresh row for each item on every call, so the cost grows with the whole
            // history, not just the visible rows.
            View listItem = myAdapter.getView(i, null, lvChat);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();// 统计所有子项的总高度
        }

        // There is no branch that turns these settings off, so once set they stay on for the rest
        // of the screen.
        if (totalHeight > height) {
            lvChat.setStackFromBottom(true);//设置是否逆序,当内容高度超出list高度,则置底
            lvChat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
    }
}
