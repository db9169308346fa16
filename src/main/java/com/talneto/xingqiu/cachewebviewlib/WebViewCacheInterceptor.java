/*
 * Answers WebView resource requests from app assets or an OkHttp disk cache, rather than leaving
 * them to the WebView. A request is taken only when it is a GET whose last path segment has an
 * extension that CacheExtensionConfig allows. A matching asset, listed earlier by initAssetsData,
 * is then served directly. Otherwise the file is fetched with a blocking call through the client's
 * Cache and the HttpCacheInterceptor network interceptor. onLoadUrl stores the page address and
 * user agent that later fetches send.
 */
package com.talneto.xingqiu.cachewebviewlib;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import com.talneto.xingqiu.cachewebviewlib.config.CacheExtensionConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网页资源缓存：后缀可缓存的 GET 请求先找 assets，再经 OkHttp 取回并存进磁盘缓存。
 * X5 与系统 WebView 的 WebViewCacheInterceptorInst 都用它，返回系统的 WebResourceResponse。
 */
public class WebViewCacheInterceptor {

    /** Used when the cache size given is not positive. */
    private static final long DEFAULT_CACHE_SIZE = 100 * 1024 * 1024;
    /** One OkHttp cache per directory: both WebViews use the same one. */
    private static final Map<String, Cache> CACHES = new ConcurrentHashMap<>();

    /**
     * The application context, taken by the Builder.
     */
    private final Context context;
    private final File cachePath;
    private final CacheType cacheType;
    private final CacheControl cacheControl;
    private final CacheExtensionConfig extensionConfig;
    private final String assetsDir;
    private final boolean assetsSuffixMod;
    private final boolean debug;
    private final OkHttpClient client;
    /**
     * Asset paths relative to assetsDir; a concurrent set, so lookups can run while initAssetsData
     * is still adding entries.
     */
    private final Set<String> assets = ConcurrentHashMap.newKeySet();
    /**
     * volatile, so values set by onLoadUrl are seen by interceptRequest running on another thread.
     */
    private volatile String referer;
    private volatile String userAgent;

    public WebViewCacheInterceptor(Builder builder) {
        context = builder.context;
        cachePath = builder.cachePath;
        cacheType = builder.cacheType;
        cacheControl = builder.cacheControl;
        extensionConfig = builder.cacheExtensionConfig;
        assetsDir = builder.assetsDir;
        assetsSuffixMod = builder.assetsSuffixMod;
        debug = builder.debug;
        // A size of 0 or below becomes 104857600 bytes (100 MiB).
        long size = builder.cacheSize > 0 ? builder.cacheSize : DEFAULT_CACHE_SIZE;
        // computeIfAbsent keeps one Cache per absolute path, so a second interceptor on the same
        // folder reuses the first one's Cache and size. Example: the first asks for 50 MiB and the
        // second for 200 MiB; both share the 50 MiB cache.
        client = new OkHttpClient.Builder()
                .cache(CACHES.computeIfAbsent(cachePath.getAbsolutePath(), p -> new Cache(cachePath, size)))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
                .addNetworkInterceptor(new HttpCacheInterceptor())
                .build();
    }

    /** Lists the files under the assets dir, the ones answered without the network. */
    public void initAssetsData() {
        // Returns with the set empty, so findAsset never matches.
        if (assetsDir == null) {
            return;
        }
        try {
            addAssets(context.getAssets(), assetsDir);
        } catch (IOException e) {
            CacheWebViewLog.d("assets: " + e, debug);
        }
    }

    /**
     * Walks the asset tree depth first and stores each path that has no children, relative to
     * assetsDir. Example: with assetsDir "web", "web/js/a.js" is stored as "js/a.js"; with
     * assetsDir "", "js/a.js" stays as it is. An empty folder is stored the same way as a file.
     */
    private void addAssets(AssetManager manager, String path) throws IOException {
        String[] children = manager.list(path);
        if (children == null || children.length == 0) {
            // The root itself is skipped, so an empty or missing assets dir adds nothing.
            if (!path.equals(assetsDir)) {
                assets.add(assetsDir.isEmpty() ? path : path.substring(assetsDir.length() + 1));
            }
            return;
        }
        for (String child : children) {
            // With an empty path (assetsDir "") children are joined without a leading slash.
            addAssets(manager, path.isEmpty() ? child : path + "/" + child);
        }
    }

    /** The page the WebView is told to load: its address and user agent go with later fetches. */
    public void onLoadUrl(String url, String userAgent) {
        // Only the latest page is kept; every later fetch carries it as Referer until the next
        // call.
        this.referer = url;
        this.userAgent = userAgent;
    }

    /** The resource for a request, or null to leave it to the WebView. */
    public WebResourceResponse interceptRequest(String url, String method, Map<String, String> headers) {
        // HttpUrl.parse gives null for a malformed or non-http(s) URL, which is then left to the
        // WebView.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        // extension gives null when the last segment has no dot, e.g. "/api/list" or a trailing
        // "/", and canCache then decides that case.
        if (httpUrl == null || !"GET".equalsIgnoreCase(method) || !extensionConfig.canCache(extension(httpUrl))) {
            return null;
        }
        // Decoded segments are joined with "/" and no leading slash, the same form as the stored
        // asset paths; the query is ignored, so "/js/a.js?v=2" looks up "js/a.js".
        String asset = findAsset(String.join("/", httpUrl.pathSegments()));
        if (asset != null) {
            try {
                CacheWebViewLog.d("from assets: " + url, debug);
                // An asset has no Content-Type, so the MIME type is guessed from the file name and
                // the encoding is left null.
                return new WebResourceResponse(mimeType(httpUrl, null), null,
                        context.getAssets().open(assetsDir.isEmpty() ? asset : assetsDir + "/" + asset));
            } catch (IOException e) {
                // If the asset cannot be opened, the request falls through to the network.
                CacheWebViewLog.d("assets: " + e, debug);
            }
        }
        // Referer and User-Agent are set first, so a header of the same name among the WebView's
        // own headers replaces them.
        Request.Builder request = new Request.Builder().url(httpUrl);
        if (referer != null) {
            request.header("Referer", referer);
        }
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        if (cacheType == CacheType.FORCE) {
            request.removeHeader("Cache-Control").removeHeader("Pragma");
        } else if (cacheControl != null) {
            request.cacheControl(cacheControl);
        }
        // Sends the cache type as its ordinal, so reordering CacheType's constants changes the
        // value sent.
        request.header("WebResourceInterceptor-Key-Cache", cacheType.ordinal() + "");
        try {
            // Blocks the calling thread until the cache or the network answers, or a timeout
            // fires.
            Response response = client.newCall(request.build()).execute();
            // Non-2xx answers, such as a 404, or the 504 OkHttp gives for a cache-only miss, are
            // closed and left to the WebView.
            if (!response.isSuccessful()) {
                CacheWebViewLog.d(response.code() + ": " + url, debug);
                response.close();
                return null;
            }
            // networkResponse is null only when the cache alone answered; a response the server
            // revalidated counts as from the server.
            CacheWebViewLog.d((response.networkResponse() == null ? "from cache: " : "from server: ") + url, debug);
            MediaType type = response.body().contentType();
            // Example: "text/html; charset=utf-8" gives the MIME type "text/html" and the encoding
            // "UTF-8"; without a charset the encoding is null.
            String encoding = type == null || type.charset() == null ? null : type.charset().name();
            // The open body stream passes to the WebResourceResponse and is not closed here.
            return new WebResourceResponse(mimeType(httpUrl, type), encoding, response.body().byteStream());
        } catch (IOException e) {
            // Timeouts and connection errors also give null, leaving the URL to the WebView.
            CacheWebViewLog.d(e + ": " + url, debug);
            return null;
        }
    }

    /**
     * Exact mode looks the path up directly. Suffix mode returns the first asset that equals the
     * path or ends it after a slash: "js/a.js" matches "cdn/v2/js/a.js" but not "cdn/xjs/a.js".
     * With several matches, the set's iteration order picks the winner.
     */
    private String findAsset(String path) {
        if (!assetsSuffixMod) {
            return assets.contains(path) ? path : null;
        }
        for (String asset : assets) {
            if (path.equals(asset) || path.endsWith("/" + asset)) {
                return asset;
            }
        }
        return null;
    }

    private static String extension(HttpUrl url) {
        List<String> segments = url.pathSegments();
        // pathSegments always has at least one entry, so get cannot fail; a trailing slash makes
        // the last one "".
        String name = segments.get(segments.size() - 1);
        int dot = name.lastIndexOf('.');
        // Text after the last dot, e.g. "js" for "a.min.js".
        return dot < 0 ? null : name.substring(dot + 1);
    }

    private static String mimeType(HttpUrl url, MediaType type) {
        if (type != null) {
            // Keeps only type/subtype and drops parameters such as charset.
            return type.type() + "/" + type.subtype();
        }
        List<String> segments = url.pathSegments();
        // Gives null when the extension is not known.
        return URLConnection.guessContentTypeFromName(segments.get(segments.size() - 1));
    }

    public File getCachePath() {
        return cachePath;
    }

    public void clearCache() {
        try {
            // Empties the shared Cache, so every interceptor on the same folder loses its entries
            // too.
            client.cache().evictAll();
        } catch (IOException e) {
            CacheWebViewLog.d("clearCache: " + e, debug);
        }
    }

    /**
     * Defaults: a CacheWebViewCache folder under the app cache dir, 100 MiB, 20-second timeouts,
     * FORCE and no assets dir.
     */
    public static class Builder {
        private final Context context;
        private File cachePath;
        private long cacheSize = DEFAULT_CACHE_SIZE;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheType cacheType = CacheType.FORCE;
        private CacheControl cacheControl;
        private CacheExtensionConfig cacheExtensionConfig = new CacheExtensionConfig();
        private String assetsDir;
        private boolean assetsSuffixMod;
        private boolean debug;

        public Builder(Context context) {
            // Only the application context is kept, so an activity passed in is not held.
            this.context = context.getApplicationContext();
            this.cachePath = new File(context.getCacheDir(), "CacheWebViewCache");
        }

        /** true: an asset answers every URL whose path ends with its path; false: only its own path. */
        public Builder isAssetsSuffixMod(boolean suffixMod) {
            this.assetsSuffixMod = suffixMod;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        /** Bytes; a size that is not positive gives the default. */
        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long connectTimeoutSecond) {
            this.connectTimeoutSecond = connectTimeoutSecond;
            return this;
        }

        public Builder setReadTimeoutSecond(long readTimeoutSecond) {
            this.readTimeoutSecond = readTimeoutSecond;
            return this;
        }

        /** FORCE keeps every fetched file for 30 days; NORMAL follows HTTP caching and the catch control. */
        public Builder setCacheType(CacheType cacheType) {
            this.cacheType = cacheType;
            return this;
        }

        /**
         * Has no effect when the cache type is FORCE.
         */
        public Builder setCacheControl(CacheControl cacheControl) {
            this.cacheControl = cacheControl;
            return this;
        }

        /** Files under this assets dir ("" for all) answer their URLs; unset, no asset does. */
        public Builder setAssetsDir(String assetsDir) {
            this.assetsDir = assetsDir;
            return this;
        }

        /**
         * Must not be null, because interceptRequest calls canCache on it for every request.
         */
        public Builder setCacheExtensionConfig(CacheExtensionConfig cacheExtensionConfig) {
            this.cacheExtensionConfig = cacheExtensionConfig;
            return this;
        }
    }
}
