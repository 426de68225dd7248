package com.raltemex.sholawathabibsyechoffline;

/**
 * Told by an {@link AudioCacheMap} whenever an item's status changes.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheItemStatus status);
}
