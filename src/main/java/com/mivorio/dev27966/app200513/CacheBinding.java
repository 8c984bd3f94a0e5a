/*
 * Declares what a bound caller can do with the audio cache. It can look up a key's file path, item
 * and cached or downloaded state. It can start, cancel or delete a download. It can update a key's
 * pin, status and saved playback progress.
 */
package com.mivorio.dev27966.app200513;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers the callers that bind it. Keys are item URIs.
 */
public interface CacheBinding
{
    String getFilePath(String key);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String uri);

    void cancelDownload(String key);

    boolean deleteCache(String key);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    String getCacheDirectory();
}
