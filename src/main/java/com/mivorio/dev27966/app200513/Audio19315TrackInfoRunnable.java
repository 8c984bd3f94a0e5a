/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, with artist,
 * album, year and shoutcast all set to empty strings.
 */
package com.mivorio.dev27966.app200513;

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
        owner.resetTrackInfoState();
        // Preparation runs before any field is filled here, whereas Audio19315TrackInfoCallback
        // prepares after updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
