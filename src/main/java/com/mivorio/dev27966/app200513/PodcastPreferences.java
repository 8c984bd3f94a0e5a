/*
 * Static holder for podcast settings that cannot be instantiated; getPlayerType gives STREAM
 * whatever the context.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;

/**
 * The listener's podcast settings.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Episodes are streamed: the only player type there is.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
