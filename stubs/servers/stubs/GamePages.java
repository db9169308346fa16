// Stand-in for the H5 game's own web server (game.example): the game page that YOFI_GAME_URL names
// and a few of the game's files with real bytes and content types. StubServer keeps each request,
// so a test can see whether a file was fetched again or came from the app's cache.
package stubs;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

public final class GamePages {

    public static final String HOST = "game.example";

    private GamePages() {
    }

    public static void start() throws Exception {
        StubServer.start();
        StubServer.register("/", GamePages::answer, HOST);
    }

    private static MockResponse answer(StubServer.Hit hit) {
        String path = hit.path.replaceFirst("\\?.*", "");
        switch (path) {
            case "/index.html":
                return file("text/html; charset=utf-8", new Buffer().writeUtf8(
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>game</title></head><body>"
                        + "<canvas id=\"stage\"></canvas><script>"
                        + "fetch('res/config.json').then(function (r) { return r.json(); }).then(function () {"
                        + " yofi.startGame(JSON.stringify({callback: 'onGameStart'})); });"
                        + "</script></body></html>"));
            case "/res/config.json":
                return file("application/json", new Buffer().writeUtf8("{\"name\":\"xingqiu\",\"stages\":[1,2,3]}"));
            case "/res/hero.atlas":
                return file("text/plain; charset=utf-8", new Buffer().writeUtf8("hero.png\nsize: 64,64\nformat: RGBA8888\n"));
            case "/res/map.bin":
                Buffer bytes = new Buffer();
                for (int i = 0; i < 256; i++) {
                    bytes.writeByte(i);
                }
                return file("application/octet-stream", bytes);
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static MockResponse file(String contentType, Buffer body) {
        return new MockResponse().setHeader("Content-Type", contentType).setBody(body);
    }
}
