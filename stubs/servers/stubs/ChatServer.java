// Stand-in for the YoFi customer-service chat server (sdk.gateway.vendor.example,
// sdktest.gateway.vendor.example): the player's chat WebSocket /ws/chat?gameId=&accessToken=
// (a token YofiGateway issued, the app's game id) relayed to and from the service agents'
// WebSocket /ws/agent?agentId= (a test or a run drives that side); the server time answered on each
// keepAlive; on join the messages left while the player was away; the picture upload
// /sdk/api/v1/playerCenter/message/send and the rating /sdk/api/v1/playerCenter/message/evaluate,
// both signed with the app key. Frames are JSON objects named by "cmd" (see SocketManager).
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    private static final String GAME_ID = "2048";
    /** User id -> the player's open chat socket. */
    private static final Map<String, WebSocket> PLAYERS = new ConcurrentHashMap<>();
    private static final List<WebSocket> AGENTS = new CopyOnWriteArrayList<>();
    /** What was uploaded and rated: the form fields (the picture as its size under "data"). */
    public static final List<Map<String, String>> UPLOADS = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> RATINGS = new CopyOnWriteArrayList<>();
    private static volatile long clockLag;

    private ChatServer() {
    }

    public static void start() throws Exception {
        StubServer.start();
        String[] hosts = {"sdk.gateway.vendor.example", "sdktest.gateway.vendor.example"};
        StubServer.register("/ws/chat", ChatServer::player, hosts);
        StubServer.register("/ws/agent", hit -> new MockResponse().withWebSocketUpgrade(new Agent(hit.query("agentId"))), hosts);
        StubServer.register("/sdk/api/v1/playerCenter/message/send", ChatServer::upload, hosts);
        StubServer.register("/sdk/api/v1/playerCenter/message/evaluate", ChatServer::rating, hosts);
    }

    /** The server's clock runs this many ms behind, as a server whose time stopped would answer. */
    public static void setClockLag(long millis) {
        clockLag = millis;
    }

    /** Closes every socket and forgets the lag: a fresh server for the next test. */
    public static void reset() {
        PLAYERS.values().forEach(s -> s.close(1001, "reset"));
        AGENTS.forEach(s -> s.close(1001, "reset"));
        PLAYERS.clear();
        AGENTS.clear();
        UPLOADS.clear();
        RATINGS.clear();
        clockLag = 0;
    }

    private static MockResponse player(StubServer.Hit hit) {
        String userId = YofiGateway.userOf(hit.query("accessToken"));
        if (userId == null) {
            return new MockResponse().setResponseCode(401);
        }
        if (!GAME_ID.equals(hit.query("gameId"))) {
            return new MockResponse().setResponseCode(403);
        }
        return new MockResponse().withWebSocketUpgrade(new Player(userId));
    }

    private static JSONObject frame(String cmd) throws Exception {
        return new JSONObject().put("cmd", cmd);
    }

    private static final class Player extends WebSocketListener {
        private final String userId;

        Player(String userId) {
            this.userId = userId;
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject in = new JSONObject(text);
                switch (in.getString("cmd")) {
                    case "join":
                        PLAYERS.put(userId, socket);
                        JSONArray unread = new JSONArray();
                        for (String left : YofiGateway.takeUnread(userId)) {
                            unread.put(left.startsWith("{") ? new JSONObject(left)
                                    : new JSONObject().put("msgType", 1).put("content", left).put("receiverId", Long.parseLong(userId)));
                        }
                        socket.send(frame("unread").put("list", unread).toString());
                        break;
                    case "keepAlive":
                        socket.send(frame("time").put("time", System.currentTimeMillis() - clockLag).toString());
                        break;
                    case "leave":
                        PLAYERS.remove(userId, socket);
                        break;
                    default:
                        break;
                }
                String relayed = in.put("userId", userId).toString();
                AGENTS.forEach(agent -> agent.send(relayed));
            } catch (Exception e) {
                socket.close(1003, String.valueOf(e));
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            PLAYERS.remove(userId, socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            PLAYERS.remove(userId, socket);
        }
    }

    /** An agent sends {"cmd":"chat","chat":{...,"receiverId":<user id>}}; a player away finds it on join. */
    private static final class Agent extends WebSocketListener {
        private final long agentId;

        Agent(String agentId) {
            this.agentId = agentId == null ? 0 : Long.parseLong(agentId);
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            AGENTS.add(socket);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject chat = new JSONObject(text).getJSONObject("chat").put("senderId", agentId);
                if (chat.optLong("createTime") == 0) {
                    chat.put("createTime", System.currentTimeMillis() / 1000);
                }
                String userId = String.valueOf(chat.getLong("receiverId"));
                WebSocket player = PLAYERS.get(userId);
                if (player == null || !player.send(frame("chat").put("chat", chat).toString())) {
                    YofiGateway.leaveMessage(userId, chat.toString());
                }
            } catch (Exception e) {
                socket.close(1003, String.valueOf(e));
            }
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            AGENTS.remove(socket);
        }
    }

    private static MockResponse upload(StubServer.Hit hit) {
        try {
            String type = hit.request.getHeader("Content-Type");
            Map<String, String> form = new ConcurrentHashMap<>();
            try (MultipartReader reader = new MultipartReader(new Buffer().writeUtf8(hit.body), type.substring(type.indexOf("boundary=") + 9))) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String name = part.headers().get("Content-Disposition").replaceFirst("[^;]*; name=\"([^\"]*)\".*", "$1");
                    form.put(name, name.equals("data") ? String.valueOf(part.body().readByteArray().length) : part.body().readUtf8());
                }
            }
            JSONObject signed = new JSONObject(form);
            signed.remove("data");
            String error = check(signed);
            if (error == null && Integer.parseInt(form.getOrDefault("data", "0")) == 0) {
                error = "picture missing";
            }
            if (error != null) {
                return answer(400, error, null);
            }
            UPLOADS.add(form);
            return answer(0, "ok", new JSONObject().put("url", "https://" + hit.host + "/sdk/api/v1/playerCenter/message/file/" + UPLOADS.size()));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private static MockResponse rating(StubServer.Hit hit) {
        try {
            JSONObject in = new JSONObject(hit.body);
            String error = check(in);
            int score = in.optInt("score");
            if (error == null && (score < 1 || score > 5)) {
                error = "score must be 1 to 5";
            }
            if (error != null) {
                return answer(400, error, null);
            }
            RATINGS.add(in);
            return answer(0, "ok", null);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** Why a signed request of a player is refused, or null. */
    private static String check(JSONObject in) throws Exception {
        if (YofiGateway.userOf(in.optString("accessToken")) == null) {
            return "token invalid";
        }
        return YofiGateway.sign(in, YofiGateway.APP_KEYS.get(GAME_ID)).equals(in.optString("sign")) ? null : "sign error";
    }

    private static MockResponse answer(int code, String msg, JSONObject data) throws Exception {
        JSONObject out = new JSONObject().put("code", code).put("msg", msg);
        if (data != null) {
            out.put("data", data);
        }
        return StubServer.json(out.toString());
    }
}
