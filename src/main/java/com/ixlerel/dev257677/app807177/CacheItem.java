/*
 * Mutable record of one cached file's name, status, downloaded flag and size; empty() gives a
 * blank one with status NONE.
 */
package com.ixlerel.dev257677.app807177;

public class CacheItem {

    public enum ItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public ItemStatus status = ItemStatus.NONE;
    public boolean downloaded;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
