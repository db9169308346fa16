/*
 * Answers whether a file suffix may be cached, from a built-in set of web asset suffixes that
 * callers can extend through chained addExtension calls.
 */
package com.talneto.xingqiu.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * 可缓存的文件后缀：常见的网页静态资源，加上游戏自己添加的。
 */
public class CacheExtensionConfig {

    private final HashSet<String> extensions = new HashSet<>(Arrays.asList(
            "js", "css", "png", "jpg", "jpeg", "gif", "webp", "svg", "ico", "woff", "woff2"));

    public CacheExtensionConfig addExtension(String extension) {
        extensions.add(normalize(extension));
        return this;
    }

    public boolean canCache(String extension) {
        return extension != null && extensions.contains(normalize(extension));
    }

    private static String normalize(String extension) {
        // Removes every dot, not only a leading one, so ".PNG" and "png" match the same entry;
        // addExtension must not be given null.
        return extension.replace(".", "").trim().toLowerCase(Locale.ROOT);
    }
}
