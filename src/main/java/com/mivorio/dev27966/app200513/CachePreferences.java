/*
 * Holds two static flags that the cache code reads through the getters. Because they are plain
 * statics, they go back to true each time the process starts.
 */
package com.mivorio.dev27966.app200513;

/**
 * The user's download cache settings, read without a Context. The app has no settings screen, so
 * both keep their defaults: on.
 */
final class CachePreferences
{
    /** Whether cached files are used for playback. */
    static boolean cacheEnabled = true;
    /** Whether files may be downloaded into the cache (and deleted from it). */
    static boolean downloadAllowed = true;

    private CachePreferences()
    {
    }

    static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    static boolean isDownloadAllowed()
    {
        return downloadAllowed;
    }
}
