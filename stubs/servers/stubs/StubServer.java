// Stand-in for the servers the app talks to (the juhe gateway, the YoFi gateway with its chat and
// upload, the game's pages): one HTTPS listener on 127.0.0.1:443, where stubs/hosts points the
// app's host names, with the certificate in stubs/tls. Each stand-in registers the handler of its
// host; every request is kept, so a test or the start harness can read what the app sent.
package stubs;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StubServer {

    /** What one stand-in answers for its host. */
    public interface Handler {
        MockResponse handle(Hit hit);
    }

    /** One request as the server got it. */
    public static final class Hit {
        public final String host;
        public final String method;
        public final String path;
        public final String body;
        public final RecordedRequest request;

        Hit(RecordedRequest request) {
            // HTTP/2 requests name their host in ":authority", HTTP/1.1 ones in "Host".
            String h = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
            this.host = h == null ? "" : h.replaceFirst(":\\d+$", "");
            this.method = request.getMethod();
            this.path = request.getPath();
            this.body = request.getBody().readUtf8();
            this.request = request;
        }

        public String query(String name) {
            return request.getRequestUrl() == null ? null : request.getRequestUrl().queryParameter(name);
        }
    }

    private static MockWebServer server;
    /** host -> path prefix -> handler; the longest matching prefix answers. */
    private static final Map<String, Map<String, Handler>> HANDLERS = new ConcurrentHashMap<>();
    private static final List<Hit> HITS = new CopyOnWriteArrayList<>();

    private StubServer() {
    }

    /** Starts the listener once; later calls only add the hosts' handlers. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/tls/stubs.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        MockWebServer s = new MockWebServer();
        s.useHttps(context.getSocketFactory(), false);
        s.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Hit hit = new Hit(request);
                HITS.add(hit);
                Handler handler = null;
                int longest = -1;
                for (Map.Entry<String, Handler> e : HANDLERS.getOrDefault(hit.host, Map.of()).entrySet()) {
                    if (hit.path.startsWith(e.getKey()) && e.getKey().length() > longest) {
                        handler = e.getValue();
                        longest = e.getKey().length();
                    }
                }
                return handler == null ? new MockResponse().setResponseCode(404) : handler.handle(hit);
            }
        });
        // Binds where stubs/hosts (the JVM's hosts file) points the app's host names.
        s.start(InetAddress.getByName("gateway.example"), 443);
        server = s;
    }

    /** The handler answers the requests of these hosts whose path starts with pathPrefix. */
    public static void register(String pathPrefix, Handler handler, String... hosts) {
        for (String host : hosts) {
            HANDLERS.computeIfAbsent(host, h -> new ConcurrentHashMap<>()).put(pathPrefix, handler);
        }
    }

    /** Requests whose path starts with pathPrefix, oldest first. */
    public static List<Hit> hits(String pathPrefix) {
        List<Hit> list = new ArrayList<>();
        for (Hit hit : HITS) {
            if (hit.path.startsWith(pathPrefix)) {
                list.add(hit);
            }
        }
        return list;
    }

    public static void clearHits() {
        HITS.clear();
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
