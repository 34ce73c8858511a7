/*
 * Callback that reports the new status of the cache item stored under a key.
 */
package com.ixlerel.dev257677.app807177;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
