package com.talneto.xingqiu.cachewebviewlib;

/**
 * 资源缓存类型：
 * <p>
 * 1.包含http缓存协议
 * 2.强制缓存
 */
public enum CacheType {
    /**
     * The ordinal is sent as the cache header value, so reordering changes its meaning.
     */
    NORMAL,
    FORCE
}
