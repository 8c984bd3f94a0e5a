package com.mivorio.dev27966.app200513;

final class Audio19592TrackInfoCallback implements TrackInfoCallback {
	final Audio19592 audio;
	final AudioItem item;
	
	Audio19592TrackInfoCallback(final Audio19592 audio, final AudioItem item) {
	    this.audio = audio;
	    this.item = item;
	}
	
	/**
	 * When info arrives, the waiting dialog is closed, the track fields are filled, and the track
	 * info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Close the waiting track info dialog
	    audio.removeDialog(3);
	    
	    audio.finishTrackInfoLookup();
	    
	    // OPEN THE TRACK INFO
	    audio.trackTitle = item.title;
	    if (trackInfo != null) {
	        audio.trackArtist = trackInfo.artist;
	        audio.trackAlbum = trackInfo.album;
	        audio.trackYear = trackInfo.year;
	    } else {
	        // With no info, these fields are cleared to empty strings so values from an earlier
	        // track are not shown.
	        audio.trackArtist = "";
	        audio.trackAlbum = "";
	        audio.trackYear = "";
	    }
	    audio.trackShoutcast = "";
	    audio.trackDescription = item.description;
	    audio.refreshTrackInfoViews();
	    audio.trackInfoDialogShown = true;
	    audio.prepareTrackInfoDialog();
	    audio.showDialog(2);
	}
}
