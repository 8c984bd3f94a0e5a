package com.mivorio.dev27966.app200513;

/**
 * Same as the track info callback with no result, except prepareTrackInfoDialog runs before the
 * fields are filled, not after the views update.
 */
final class Audio19315TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio19315 owner;

    Audio19315TrackInfoRunnable(Audio19315 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio19315.resetTrackInfoState(owner);
        Audio19315.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio19315.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
