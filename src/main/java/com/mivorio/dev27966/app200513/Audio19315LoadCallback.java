/*
 * Passes a ShoutcastInfoTask result for one AudioItem to Audio19315.showTrackInfoDialog, so the
 * track-info dialog appears whether loading succeeds or fails.
 */
package com.mivorio.dev27966.app200513;

final class Audio19315LoadCallback implements ShoutcastInfoTask.LoadCallback {
    final AudioItem item;
    final Audio19315 owner;

    Audio19315LoadCallback(Audio19315 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the failing URL in lastBadUrl; any other code still falls
        // through to the dialog with empty metadata.
        if ((code == -3) || (code == -1)) {
            owner.lastBadUrl = url;
        }
        owner.showTrackInfoDialog(item, StreamMetadata.empty());
    }
}
