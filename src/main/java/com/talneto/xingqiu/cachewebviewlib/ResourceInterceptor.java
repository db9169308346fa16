/*
 * Decides, per URL, whether a web resource request is intercepted.
 */
package com.talneto.xingqiu.cachewebviewlib;

public interface ResourceInterceptor {

    /**
     * 是否拦截web资源
     */
    boolean interceptor(String url);
}
