package com.mivorio.dev758665.app890630;

import android.app.PendingIntent;

/**
 * The cache controls the audio screens use on the bound AudioCacheService.
 */
public interface AudioCacheControl {

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);

    boolean hasItem(String key);

    CacheItem getCacheItem(String key);

    String getCachePath(String key);

    void setDownloadedFlag(String key, boolean downloaded);

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress2(String key, int current);

    boolean startDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String uri);
}
