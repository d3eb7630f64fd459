/*
 * Callback that receives a cache item's key together with its new CacheItem.CacheState.
 */
package com.mivorio.dev758665.app890630;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {

    void setStatus(String key, CacheItem.CacheState status);
}
