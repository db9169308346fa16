/*
 * Robolectric tests of the SDK's customer-service chat, opened through the game's
 * showContactAndroid bridge call after a real init and login against YofiGateway. An Agent
 * websocket plays the service side on ChatServer: it reads the player's frames by cmd and sends
 * messages back. Tests check the chat list's rows, what is sent, what SQLFunction stores, paging,
 * pictures, rating and the keep-alive timer. setUp logs in first and only then opens the agent.
 * tearDown presses back on the last chat so its timer stops, then resets ChatServer.
 */
package com.brinefen.sdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brinefen.sdk.IFlashCallback;
import com.brinefen.sdk.OnLoginCallback;
import com.brinefen.sdk.YoFiSDK;
import com.brinefen.sdk.activity.VerticalContainerActivity;
import com.brinefen.sdk.activity.YouFeiWebViewActivity;
import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.Constants;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.imp.middle.data.Message;
import com.brinefen.sdk.utils.CommonUtils;
import com.talneto.xingqiu.Html5WebViewActivity;
import com.talneto.xingqiu.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import stubs.ChatServer;
import stubs.StubServer;
import stubs.YofiGateway;

/** The chat a logged-in player opens from the game, with a service agent on the server's other side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Agent agent;

    @Before
    public void setUp() throws Exception {
        login("chat-player");
        agent = new Agent();
    }

    @After
    public void tearDown() {
        if (lastChat != null) {
            view(lastChat, "btn_back").performClick();
        }
        ChatServer.reset();
    }

    @Test
    public void openShowsTitleLastTenAndJoinsWithGameIdAndToken() throws Exception {
        // An empty roleName, or no roleId at all, starts no chat.
        assertNull(openChat("{roleId:'r1',roleName:'',serverId:'s1'}"));
        assertNull(openChat("{roleName:'Hero',serverId:'s1'}"));
        // Twelve messages are stored, but only the newest ten show, oldest first: "old 3" through
        // "old 12".
        store(12);
        VerticalContainerActivity chat = openChat();
        assertEquals(main.getString(R.string.title_chat), ((TextView) view(chat, "tv_title")).getText().toString());
        ListView list = view(chat, "lv_chat");
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("old 3", item(list, 0).getContent());
        assertEquals("old 12", item(list, 9).getContent());
        // Once connected, the player's side sends a join frame carrying its userId.
        assertEquals(userId, agent.next("join").getString("userId"));
        // The player's socket query carries the game id and the current access token.
        StubServer.Hit socket = StubServer.hits("/ws/chat").get(0);
        assertEquals("2048", socket.query("gameId"));
        assertEquals(YoFiSdkImp.instance().getAccessToken(), socket.query("accessToken"));
    }

    @Test
    public void sendTextStoresSendsAndClears() throws Exception {
        VerticalContainerActivity chat = openChat();
        assertNotNull(agent.next("join"));
        EditText edit = view(chat, "edit_content");
        Button send = view(chat, "btn_send");
        // Whitespace only is refused with the content_empty toast; the first chat frame the agent
        // gets is the "hello" below.
        edit.setText("   ");
        send.performClick();
        assertEquals(main.getString(R.string.content_empty), toast(chat));
        for (String text : new String[]{"hello", "my order 42 is missing"}) {
            edit.setText(text);
            send.performClick();
            JSONObject sent = agent.next("chat").getJSONObject("chat");
            assertEquals(text, sent.getString("content"));
            assertEquals(Long.parseLong(userId), sent.getLong("senderId"));
            assertEquals("", edit.getText().toString());
        }
        ListView list = view(chat, "lv_chat");
        assertEquals(2, list.getAdapter().getCount());
        List<Message> stored = stored();
        // stored returns the newest first, so the second message is at index 0.
        assertEquals("my order 42 is missing", stored.get(0).getContent());
        assertEquals(2, stored.size());
    }

    @Test
    public void agentMessagesAndUnreadAppearAndAreStored() throws Exception {
        // Sent before any chat is open: the gateway note and "left while away" become the two rows
        // shown on open.
        YofiGateway.leaveMessage(userId, "note from the desk");
        agent.say(1, "left while away", "");
        agent.say(3, "", "");
        Thread.sleep(500);
        VerticalContainerActivity chat = openChat();
        ListView list = view(chat, "lv_chat");
        waitFor(() -> list.getAdapter().getCount() == 2);
        agent.say(1, "how can I help?", "");
        agent.say(2, "shot.png", "https://game.example/shot.png");
        agent.say(3, "", "");
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("note from the desk", item(list, 0).getContent());
        assertEquals("left while away", item(list, 1).getContent());
        assertEquals("how can I help?", item(list, 2).getContent());
        assertEquals("https://game.example/shot.png", item(list, 3).getImgUrl());
        // Picture rows show the receive image, and an end row shows the service_btn text.
        assertEquals(View.VISIBLE, row(list, 3, "iv_receive").getVisibility());
        assertEquals(main.getString(R.string.service_btn), ((TextView) row(list, 4, "tv_receive")).getText().toString());
        List<Message> stored = stored();
        // Six rows are stored with two end messages, though only five rows show; the end message
        // sent before opening is stored but not listed.
        assertEquals(6, stored.size());
        assertEquals(2, stored.stream().filter(m -> m.getMsgType() == Constants.MESSAGE_CONTENT_TYPE.END.getValue()).count());
    }

    @Test
    public void pullDownLoadsOlderPagesUntilNoneAreLeft() throws Exception {
        store(25);
        VerticalContainerActivity chat = openChat();
        ListView list = view(chat, "lv_chat");
        SwipeRefreshLayout pull = view(chat, "chat_swipe_refresh_layout");
        // The refresh listener is read by reflection, so a pull can be fired without a touch
        // gesture.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(pull, "mListener");
        // With 25 stored and 10 shown, each pull adds up to ten older rows: 20, then 25, then 25
        // again once none are left, and the spinner always stops.
        for (int count : new int[]{20, 25, 25}) {
            pull.setRefreshing(true);
            listener.onRefresh();
            assertEquals(count, list.getAdapter().getCount());
            assertEquals(false, pull.isRefreshing());
        }
        assertEquals("old 1", item(list, 0).getContent());
    }

    @Test
    public void pictureOpensAloneAndEndLinkRates() throws Exception {
        VerticalContainerActivity chat = openChat();
        ListView list = view(chat, "lv_chat");
        agent.say(1, "see this", "");
        agent.say(2, "shot.png", "https://game.example/shot.png");
        agent.say(3, "", "");
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Tapping a text row's image opens nothing; the picture row opens the container with
        // FUNCTION_CODE 21 and the image url.
        row(list, 0, "iv_receive").performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
        row(list, 1, "iv_receive").performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        assertEquals(21, show.getIntExtra("FUNCTION_CODE", 0));
        assertEquals("https://game.example/shot.png", show.getStringExtra("path"));
        VerticalContainerActivity picture = Robolectric.buildActivity(VerticalContainerActivity.class, show).setup().get();
        view(picture, "iv_picture").performClick();
        assertTrue(picture.isFinishing());

        // The end row's text holds a ClickableSpan, and clicking it starts the rating screen for a
        // result, keyed by the message's createTime.
        TextView end = row(list, 2, "tv_receive");
        ((Spanned) end.getText()).getSpans(0, end.length(), ClickableSpan.class)[0].onClick(end);
        Intent rate = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(22, rate.getIntExtra("FUNCTION_CODE", 0));
        assertEquals(item(list, 2).getCreateTime(), rate.getLongExtra("createTime", 0));
        // Closing the rating screen sets result 100.
        VerticalContainerActivity closed = Robolectric.buildActivity(VerticalContainerActivity.class, rate).setup().get();
        view(closed, "btn_close").performClick();
        assertEquals(100, shadowOf(closed).getResultCode());
        VerticalContainerActivity rating = Robolectric.buildActivity(VerticalContainerActivity.class, rate).setup().get();
        // Submitting with no score shows a toast and keeps the screen open.
        view(rating, "btn_submit").performClick();
        waitFor(() -> toast(rating) != null);
        assertFalse(rating.isFinishing());
        ((RatingBar) view(rating, "rb_score")).setRating(4);
        // With 4 stars, submitting sends the score to ChatServer, sets result 101 and finishes.
        view(rating, "btn_submit").performClick();
        waitFor(rating::isFinishing);
        assertEquals(101, shadowOf(rating).getResultCode());
        assertEquals("4", ChatServer.RATINGS.get(0).getString("score"));
        // Result 101 coming back to the chat finishes the chat.
        shadowOf(chat).receiveResult(rate, 101, null);
        assertTrue(chat.isFinishing());
        // Of the three agent messages two are stored, and "see this" is the older of the two.
        List<Message> stored = stored();
        assertEquals(2, stored.size());
        assertEquals("see this", stored.get(1).getContent());
    }

    @Test
    public void keepAliveMarksDownWithoutServerTimeAndBackLeaves() throws Exception {
        VerticalContainerActivity chat = openChat();
        assertNotNull(agent.next("join"));
        assertNotNull(agent.next("keepAlive"));
        assertNotNull(agent.next("keepAlive"));
        view(chat, "btn_back").performClick();
        assertTrue(chat.isFinishing());
        // After back, the player leaves, and a later agent message goes to the gateway's unread
        // store instead.
        assertNotNull(agent.next("leave"));
        agent.say(1, "are you there?", "");
        Thread.sleep(500);
        assertEquals(1, YofiGateway.takeUnread(userId).size());

        // left with the system back key: the view's keep-alive timer ends with it
        long timers = timerThreads();
        // Each open chat runs one thread named like a java.util.Timer thread; back plus destroy
        // must end it.
        VerticalContainerActivity left = openChat();
        waitFor(() -> timerThreads() == timers + 1);
        left.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(left);
        waitFor(() -> timerThreads() == timers);

        // With ChatServer's clock lagging 31 s, a send after a keep-alive is preceded by a fresh
        // join before the chat frame.
        ChatServer.setClockLag(31000);
        VerticalContainerActivity late = openChat();
        assertNotNull(agent.next("join"));
        assertNotNull(agent.next("keepAlive"));
        // Waits out 1.5 s of wall-clock time while idling, so the keep-alive answer is handled
        // before sending.
        long tick = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > tick);
        ((EditText) view(late, "edit_content")).setText("hello again");
        view(late, "btn_send").performClick();
        assertNotNull(agent.next("join"));
        assertEquals("hello again", agent.next("chat").getJSONObject("chat").getString("content"));
    }

    private static long timerThreads() {
        // Counts live threads whose names start "Timer-", the default java.util.Timer thread name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** The system's picture picker: a content uri whose _data column is the picked file's path. */
    public static class Picked extends ContentProvider {
        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // One row per query, whatever columns are asked for; its value is the uri's last
            // segment, which the test sets to the picked file's path.
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        public String getType(Uri uri) { return "image/png"; }

        public Uri insert(Uri uri, ContentValues v) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedPicturesAreScaledShownSentStoredAndUploaded() throws Exception {
        // Storage permissions are granted, so picking is not stopped by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Picked.class, "chat.picked");
        VerticalContainerActivity chat = openChat();
        ListView list = view(chat, "lv_chat");
        view(chat, "btn_select").performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick adds no row.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(0, list.getAdapter().getCount());
        // A 900 px square goes out 300 wide and an 80 px one 40 wide, so both are sent smaller
        // than picked.
        for (int size : new int[]{900, 80}) {
            File file = new File(chat.getCacheDir(), "pick" + size + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            view(chat, "btn_select").performClick();
            pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            // The encoded path becomes the uri's last segment, which Picked returns as the
            // picture's path.
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://chat.picked/" + Uri.encode(file.getPath()))));
            JSONObject sent = agent.next("chat").getJSONObject("chat");
            assertEquals(2, sent.getInt("msgType"));
            assertEquals(file.getName(), sent.getString("content"));
            // pic holds the scaled PNG as base64 with no line breaks.
            byte[] png = Base64.decode(sent.getString("pic"), Base64.NO_WRAP);
            assertEquals(size == 900 ? 300 : 40, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        }
        assertEquals(2, list.getAdapter().getCount());
        // Uploads follow the send; each stored row's uploaded flag becomes 1 once ChatServer has
        // the upload.
        waitFor(() -> stored().stream().allMatch(m -> m.getUploaded() == 1));
        // msgType reaches the upload form as the string "2".
        assertEquals("2", ChatServer.UPLOADS.get(1).get("msgType"));
    }

    private static <T extends View> T row(ListView list, int position, String id) {
        // Builds a new row view from the adapter, so it works whether or not the list has laid
        // out.
        return view(list.getAdapter().getView(position, null, list), id);
    }

    private static List<Message> stored() {
        // First page of up to ten chat rows stored for the current uuid, newest first.
        return SQLFunction.queryChatPage(main, YoFiSdkImp.instance().getUuid(), 0, 10);
    }

    private static Message item(ListView list, int position) {
        return (Message) list.getAdapter().getItem(position);
    }

    /**
     * Shared by the tests and Agent: main is the activity that logins and chats start from, and
     * userId is the gateway account the agent writes to.
     */
    static final OkHttpClient CLIENT = new OkHttpClient();
    static Activity main;
    static String userId;
    /** The chat opened last: its back button ends its keep-alive timer. */
    static VerticalContainerActivity lastChat;

    /** YoFi init, then the login page's sign-in ending in loginSuccess. */
    static void login(String name) throws Exception {
        // Fresh servers for every login, and lastChat is reset so tearDown does not press back on
        // a previous test's chat.
        YofiGateway.start();
        ChatServer.start();
        lastChat = null;
        main = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch ready = new CountDownLatch(1);
        // init answers through the main looper, so the latch is awaited while idling it.
        YoFiSDK.init(main, true, new IFlashCallback() {
            public void onSuccess(String msg) { ready.countDown(); }

            public void onFailed(int errorCode) { }
        });
        waitFor(() -> ready.getCount() == 0);
        JSONObject in = new JSONObject().put("name", name).put("password", "pw")
                .put("appId", YoFiSdkImp.instance().getAppId()).put("timestamp", "1");
        // The sign covers name, password, appId and timestamp, so it is added after them.
        in.put("sign", CommonUtils.instance().getSign(in));
        Request request = new Request.Builder().url("https://sdk.gateway.vendor.example/sdk/api/v1/account/login")
                .post(RequestBody.create(in.toString(), MediaType.get("application/json"))).build();
        JSONObject account;
        try (Response response = CLIENT.newCall(request).execute()) {
            account = new JSONObject(response.body().string()).getJSONObject("data");
        }
        userId = account.getString("userId");
        YoFiSDK.login(main, new OnLoginCallback() {
            public void onLoginSuccess(String msg) { }

            public void onLoginFailed(int code) { }

            public void onLogoutSuccess(String msg) { }

            public void onHaveNewMessages() { }

            public void onTapTapMomentMessage(boolean b) { }
        });
        // YoFiSDK.login starts the login page from main; the page is built from that intent and
        // answered with loginSuccess.
        YouFeiWebViewActivity page = Robolectric.buildActivity(YouFeiWebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        page.loginSuccess(new JSONObject().put("method", "loginSuccess")
                .put("param", account.put("loginType", 1).put("age", "20")).toString());
        idle();
        // store and the chat rows use SQLFunction.content's id, so login must leave it set.
        assertTrue(SQLFunction.content != null);
    }

    /** The game's call yofi.showContactAndroid({param}); the container it started, or null. */
    static VerticalContainerActivity openChat(String param) throws Exception {
        // The game activity is only constructed, not started; its bridge method starts the chat
        // from main, where the intent is read.
        Robolectric.buildActivity(Html5WebViewActivity.class).get()
                .showContactAndroid(new JSONObject().put("callback", "onContact").put("param", new JSONObject(param)).toString());
        Intent next = shadowOf(main).getNextStartedActivity();
        // A refused call leaves lastChat as it was, so tearDown still closes the chat opened
        // before it.
        lastChat = next == null ? lastChat : Robolectric.buildActivity(VerticalContainerActivity.class, next).setup().get();
        return next == null ? null : lastChat;
    }

    static VerticalContainerActivity openChat() throws Exception {
        return openChat("{roleId:'r1',roleName:'Hero',serverId:'s1',serverName:'Server One'}");
    }

    /** n agent messages stored as the chat stores them, one a second from createTime 1000. */
    static void store(int n) {
        for (int i = 1; i <= n; i++) {
            // createTime 1000 + i keeps the rows in order, so store(12) writes times 1001 to 1012
            // and "old 12" is the newest.
            Message m = new Message("old " + i, 1, 1, 0, 7, 1000 + i);
            SQLFunction.insertChat(main, new Object[]{m.getId(), YoFiSdkImp.instance().getUuid(), SQLFunction.content.getId(),
                    m.getContent(), null, "", 1, 1, 0L, 7L, m.getCreateTime(), 0, 0L, 0});
        }
    }

    static <T extends View> T view(Activity activity, String id) {
        return view(activity.getWindow().getDecorView(), id);
    }

    static <T extends View> T view(View root, String id) {
        // Resolves the id by name in the view's own package, so one helper serves every layout.
        return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
    }

    /** The text of the YoFi toast last shown over the activity, or null. */
    static String toast(Activity activity) {
        String text = null;
        // Keeps the last window view that has message_text, so the newest toast wins; other
        // windows leave the result unchanged.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            TextView message = v.findViewById(R.id.message_text);
            text = message == null ? text : message.getText().toString();
        }
        return text;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, sleeping and then idling the main looper, so work posted from
        // socket threads runs between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    /** A service agent's socket on the chat server. */
    static final class Agent extends WebSocketListener {
        /**
         * Player frames, filled on the socket's reader thread and drained by next.
         */
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final CountDownLatch open = new CountDownLatch(1);
        final WebSocket socket;

        Agent() throws InterruptedException {
            socket = CLIENT.newWebSocket(new Request.Builder().url("wss://sdk.gateway.vendor.example/ws/agent?agentId=7").build(), this);
            // The constructor blocks until the socket opens, for at most 10 s.
            assertTrue(open.await(10, TimeUnit.SECONDS));
        }

        public void onOpen(WebSocket webSocket, Response response) {
            open.countDown();
        }

        public void onMessage(WebSocket webSocket, String text) {
            frames.add(text);
        }

        /** The next frame the player sent with this cmd (others are skipped), or null after 10 s. */
        JSONObject next(String cmd) throws Exception {
            // Polls 50 ms at a time and idles the main looper in the update step, so the player
            // side keeps running; frames with another cmd are dropped for good.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; idle()) {
                String f = frames.poll(50, TimeUnit.MILLISECONDS);
                if (f != null && new JSONObject(f).getString("cmd").equals(cmd)) {
                    return new JSONObject(f);
                }
            }
            return null;
        }

        void say(int msgType, String content, String imgUrl) throws Exception {
            // Every message is addressed to the logged-in player and carries the same fixed base64
            // pic value.
            socket.send(new JSONObject().put("cmd", "chat").put("chat", new JSONObject().put("receiverId", Long.parseLong(userId))
                    .put("msgType", msgType).put("content", content).put("imgUrl", imgUrl).put("pic", "iVBORw0KGgo=")).toString());
        }
    }
}
