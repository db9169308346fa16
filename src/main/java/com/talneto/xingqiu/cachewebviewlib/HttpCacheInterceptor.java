/*
 * OkHttp interceptor that lets a request header choose caching. Only NORMAL keeps the server's
 * caching headers. Any other case has them replaced with a fixed one-month lifetime.
 */
package com.talneto.xingqiu.cachewebviewlib;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 缓存拦截器
 */
class HttpCacheInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String cache = request.header("WebResourceInterceptor-Key-Cache");
        Response response = chain.proceed(request);

        // NORMAL's ordinal is 0, so only header "0" passes; absent or "1" (FORCE) gets
        // max-age=2592000 seconds.
        if (!TextUtils.isEmpty(cache) && cache.equals(CacheType.NORMAL.ordinal() + "")) {
            return response;
        }

        return response.newBuilder()
                .removeHeader("pragma") // 清除头信息
                .removeHeader("Cache-Control")
                .header("Cache-Control", "max-age=" + 3600 * 24 * 30) // 设置过期的时间为一个月
                .build();
    }
}
