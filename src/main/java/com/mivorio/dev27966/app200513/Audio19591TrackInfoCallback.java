/*
 * Completes a tag lookup for an Audio19591 screen by removing the loading dialog, resetting and
 * refilling the owner's trackInfo fields and opening dialog 2. Title and description come from the
 * item; artist, album and year come from the TrackInfo and are blanked when it is null; the
 * Shoutcast field is always blank. showingTrackInfo is set before updateTrackInfoView runs.
 */
package com.mivorio.dev27966.app200513;

/**
 * Shows the track info dialog once the track info has been loaded.
 */
final class Audio19591TrackInfoCallback implements TrackInfoCallback {

    final Audio19591 owner;
    final AudioItem item;

    Audio19591TrackInfoCallback(Audio19591 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info
        owner.removeDialog(3);
        // Cleared first so no field from a previous track survives.
        owner.resetTrackInfo();
        owner.trackInfoTitle=item.title;
        if (trackInfo!=null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist="";
            owner.trackInfoAlbum ="";
            owner.trackInfoYear ="";
        }
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        // The fields are bound and the view updated before dialog 2 is shown.
        owner.bindTrackInfo();
        owner.showingTrackInfo=true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }
}
