package com.raltemex.sholawathabibsyechoffline;

/**
 * One entry of an {@link AudioCacheMap}: the file an audio URI is cached in and its download state.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Name of the file in the cache directory. Empty until a download is queued.
     */
    public String fileName = "";
    /**
     * True once the file has been downloaded completely.
     */
    public boolean cached;
    public int progress;
    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * A new item that is READY, not cached and has no file name.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
