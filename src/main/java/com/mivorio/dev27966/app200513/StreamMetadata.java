/*
 * Holds one reading of a stream server's status page as final fields. A single shared empty
 * instance stands for having no reading. Only code in this package can build one.
 */
package com.mivorio.dev27966.app200513;

/**
 * The seven fields of a SHOUTcast server's status page (/7.html). A non-zero status means a source
 * is on the air.
 */
public final class StreamMetadata
{
    /**
     * Every count is zero and the title is empty, so its status of 0 reads as no source on the
     * air.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /**
     * No stream info. Always the same instance, so callers compare with it by reference.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    /**
     * The song on the air, "" when the server names none.
     */
    public String getStreamTitle()
    {
        return streamTitle;
    }
}
