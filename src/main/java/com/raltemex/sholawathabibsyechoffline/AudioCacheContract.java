package com.raltemex.sholawathabibsyechoffline;

import android.app.PendingIntent;

/**
 * What {@link AudioCacheService} offers the callers bound to it. Keys are the audio URIs.
 */
public interface AudioCacheContract {
    boolean requestDownload(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean isItemLoaded(String fromUri);

    boolean isItemCached(String fromUri);

    void setItemFlag(String fromUri, boolean flag);

    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheItemStatus status);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
