/*
 * Fills the owner's track-info fields from one AudioItem and its looked-up TrackInfo, then shows
 * dialog 2 in place of dialog 3. The title and description always come from the item; artist,
 * album and year come from the result.
 */
package com.mivorio.dev27966.app200513;

final class Audio19315TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio19315 owner;

    Audio19315TrackInfoCallback(Audio19315 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track do not carry
        // over; the shoutcast field is blanked in every case.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields are set and the views updated, the reverse of
        // the order in Audio19315TrackInfoRunnable.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
