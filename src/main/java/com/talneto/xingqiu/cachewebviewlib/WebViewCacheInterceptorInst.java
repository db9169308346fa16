/*
 * Process-wide holder that adapts WebViewCacheInterceptor to the X5 WebView. Requests are passed
 * on as URL, method and headers, and the system responses that come back are rewrapped as X5
 * responses. init must run before any other method, since all of them use the interceptor it
 * creates. Calling init again replaces that interceptor, but the disk cache for the same folder
 * stays shared.
 */
package com.talneto.xingqiu.cachewebviewlib;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

/**
 * 游戏的 X5 WebView 所用的资源缓存，由 WebViewCacheInterceptor 完成。
 */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private volatile WebViewCacheInterceptor interceptor;

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        interceptor = new WebViewCacheInterceptor(builder);
    }

    public void initAssetsData() {
        interceptor.initAssetsData();
    }

    /**
     * Records the page and the WebView's user agent before loading, so resource fetches for that
     * page send them.
     */
    public void loadUrl(WebView webView, String url) {
        interceptor.onLoadUrl(url, webView.getSettings().getUserAgentString());
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return toX5(interceptor.interceptRequest(request.getUrl().toString(), request.getMethod(), request.getRequestHeaders()));
    }

    public WebResourceResponse interceptRequest(String url) {
        // This form has no request headers, so only the stored Referer and User-Agent go with the
        // fetch.
        return toX5(interceptor.interceptRequest(url, "GET", null));
    }

    /**
     * Copies the MIME type, encoding and open data stream; the system response's status and
     * headers are not carried over.
     */
    private static WebResourceResponse toX5(android.webkit.WebResourceResponse response) {
        return response == null ? null
                : new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getData());
    }

    public File getCachePath() {
        return interceptor.getCachePath();
    }

    public void clearCache() {
        interceptor.clearCache();
    }
}
