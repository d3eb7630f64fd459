/*
 * A plain, mutable record of one cached track. Its fields are volatile, so writes from a download
 * thread become visible to other threads without locking.
 */
package com.mivorio.dev758665.app890630;

/**
 * One entry of an AudioCacheMap: whether the track is downloaded, the name of its file in the
 * cache directory, its status and its playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile boolean downloaded;
    public volatile String fileName;
    public volatile CacheState status = CacheState.NONE;
    /**
     * Written by whatever tracks the download; no range is enforced here.
     */
    public volatile int progress;

    /**
     * A new item that is not downloaded, has no file and status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
