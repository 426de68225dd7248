package com.raltemex.sholawathabibsyechoffline;

import android.app.PendingIntent;

/**
 * What {@link AudioCacheService} offers the callers bound to it. Keys are the audio URIs.
 */
public interface AudioCacheContract {
    boolean requestDownload(String fromUri);

    boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String fileName);

    String getCacheDirectory();

    CacheItem getCacheItem(String fileName);

    boolean isItemLoaded(String fileName);

    boolean isItemCached(String fileName);

    void setItemFlag(String fileName, boolean flag);

    void setItemProgress(String fileName, int progress);

    void setItemStatus(String fileName, CacheItem.CacheItemStatus status);

    void setItemProgressStatus(String fileName, int progress, CacheItem.CacheItemStatus status);

    String getItemPath(String fileName);

    String getItemFileName(String fileName);
}
