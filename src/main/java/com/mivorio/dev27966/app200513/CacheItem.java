/*
 * Holds one cache index entry: a fixed file name plus a mutable kept flag, state, saved playback
 * position and temp path. It is Serializable so that an entry can be written with Java
 * serialization.
 */
package com.mivorio.dev27966.app200513;

import java.io.Serializable;

/**
 * One entry of the download cache index (AudioCacheMap), kept under its item URI.
 */
public class CacheItem implements Serializable
{
    /**
     * Fixed, so entries serialized earlier still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The name of the item's file in the cache folder. */
    public final String fileName;
    /** Whether the file is kept: downloaded and not deleted since. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The saved playback position in ms. */
    int progress;
    /** Where the last download was asked to write first (AudioCacheMap.getTempPath). */
    String tempPath;

    CacheItem(String fileName)
    {
        this.fileName = fileName;
    }

    /** What the index answers for a key it does not hold: no file, not kept, NONE. */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
