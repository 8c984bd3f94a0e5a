/*
 * A single-method callback that hands a TrackInfo back to its caller.
 */
package com.mivorio.dev27966.app200513;

/**
 * Receives a file's tags on the main thread: null when the file could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
