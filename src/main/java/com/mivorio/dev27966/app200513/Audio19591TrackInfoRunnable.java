/*
 * Shows dialog 2 on an Audio19591 screen without any lookup. Unlike the TrackInfoCallback path,
 * updateTrackInfoView runs right after the reset and before the fields are written, and
 * bindTrackInfo follows the writes.
 */
package com.mivorio.dev27966.app200513;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio19591TrackInfoRunnable implements Runnable {

    final Audio19591 owner;
    final AudioItem item;

    Audio19591TrackInfoRunnable(Audio19591 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.updateTrackInfoView();
        owner.trackInfoTitle=item.title;
        owner.trackInfoArtist="";
        owner.trackInfoAlbum ="";
        owner.trackInfoYear ="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo=true;
        owner.showDialog(2);
    }
}
