/*
 * Fixed cache switches: preserve-files and auto-download hold only while caching is enabled, and
 * since all three constants are true, every method returns true.
 */
package com.ixlerel.dev257677.app807177;

public class CacheSettings {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean PRESERVE_FILES = true;
    private static final boolean AUTO_DOWNLOAD = true;

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isPreserveFilesEnabled() {
        return CACHE_ENABLED && PRESERVE_FILES;
    }

    public static boolean isAutoDownloadEnabled() {
        return CACHE_ENABLED && AUTO_DOWNLOAD;
    }
}
