/*
 * Turns either outcome of one ShoutcastInfoTask lookup into a single owner.showTrackInfo call for
 * the bound item. Success passes the server's StreamMetadata. Any error passes
 * StreamMetadata.empty() instead, so the info display follows in both cases.
 */
package com.mivorio.dev27966.app200513;

/**
 * The ShoutcastInfoTask callback of one track-info lookup.
 */
final class Audio19591LoadCallback implements ShoutcastInfoTask.LoadCallback {

    final Audio19591 owner;
    final AudioItem item;

    Audio19591LoadCallback(Audio19591 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    /**
     * Passes the loaded track information on to the owning activity.
     *
     * @param streamMetadata Information received from the server.
     * @see ShoutcastInfoTask.LoadCallback#onLoaded(StreamMetadata)
     */
    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only codes -3 and -1 record the URL in lastBadUrl; every other code is ignored.
        if (errCode == -3 || errCode == -1) owner.lastBadUrl = url;
        owner.showTrackInfo(item, StreamMetadata.empty());
    }
}
