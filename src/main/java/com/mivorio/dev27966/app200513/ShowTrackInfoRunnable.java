/*
 * Shows dialog 2 for an AudioItem with only its title and description filled in, after removing
 * dialog 3 and resetting the track-info state. Artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev27966.app200513;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio19589 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio19589 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoState();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
