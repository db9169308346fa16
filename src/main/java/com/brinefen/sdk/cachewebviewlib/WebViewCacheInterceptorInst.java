/*
 * Process-wide holder of one WebViewCacheInterceptor, which WebView code calls to load pages and
 * answer intercepted requests. init must run first, since every other method dereferences the
 * interceptor it builds.
 */
package com.brinefen.sdk.cachewebviewlib;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.talneto.xingqiu.cachewebviewlib.WebViewCacheInterceptor;

import java.io.File;

/**
 * 系统 WebView 所用的资源缓存，由 WebViewCacheInterceptor 完成，与游戏的 X5 WebView 共用缓存目录。
 */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    /**
     * volatile, so an interceptor set by init on one thread is seen by WebView callbacks on other
     * threads.
     */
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

    public void loadUrl(WebView webView, String url) {
        // The interceptor is told the URL and the WebView's user agent before loading starts.
        interceptor.onLoadUrl(url, webView.getSettings().getUserAgentString());
        webView.loadUrl(url);
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptor.interceptRequest(request.getUrl().toString(), request.getMethod(), request.getRequestHeaders());
    }

    public WebResourceResponse interceptRequest(String url) {
        // For callers that have only a URL: the request is treated as a GET without headers.
        return interceptor.interceptRequest(url, "GET", null);
    }

    public File getCachePath() {
        return interceptor.getCachePath();
    }
}
