package com.mivorio.dev27966.app200513;

/**
 * Hears of every change to an item of an AudioCacheMap.
 */
public interface StatusListener
{
    /** The item of key changed; state is its state now. */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
