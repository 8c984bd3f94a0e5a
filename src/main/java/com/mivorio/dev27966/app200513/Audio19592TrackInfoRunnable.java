package com.mivorio.dev27966.app200513;

final class Audio19592TrackInfoRunnable implements Runnable {
	final Audio19592 audio;
	final AudioItem item;
	
	Audio19592TrackInfoRunnable(Audio19592 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
	   audio.finishTrackInfoLookup();
	   audio.prepareTrackInfoDialog();
	   audio.trackTitle = item.title;
	   audio.trackArtist = "";
	   audio.trackAlbum = "";
	   audio.trackYear = "";
	   audio.trackShoutcast = "";
	   audio.trackDescription = item.description;
	   audio.refreshTrackInfoViews();
	   audio.trackInfoDialogShown = true;
	   audio.showDialog(2);
	}
}
