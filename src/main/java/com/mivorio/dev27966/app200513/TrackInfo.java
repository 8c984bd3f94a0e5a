/*
 * Copies a file's artist, album and year out of a MediaMetadataRetriever once, at construction, so
 * the values are kept as plain strings apart from the retriever.
 */
package com.mivorio.dev27966.app200513;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; each is null when the file has none.
 */
public final class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
