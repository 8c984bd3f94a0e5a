/*
 * Fills the track-info fields of Audio19589 from a TrackInfo result and the AudioItem, then shows
 * dialog 2 after removing dialog 3. A null TrackInfo leaves artist, album and year empty, while
 * title and description always come from the item.
 */
package com.mivorio.dev27966.app200513;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Audio19589 audio;
	final AudioItem item;
	ShowTrackInfoCallback(Audio19589 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Cleared on both branches, since a TrackInfo result carries no shoutcast value.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
