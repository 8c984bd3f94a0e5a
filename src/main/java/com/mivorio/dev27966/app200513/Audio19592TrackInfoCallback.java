/*
 * Takes the result of a track info lookup for one item and moves the activity from dialog 3 to
 * dialog 2. Title and description always come from the item; artist, album and year come from
 * trackInfo, or are blanked when it is null. The fields are filled before refreshTrackInfoViews is
 * called, and showDialog(2) comes last.
 */
package com.mivorio.dev27966.app200513;

final class Audio19592TrackInfoCallback implements TrackInfoCallback {
	final Audio19592 owner;
	final AudioItem item;
	
	Audio19592TrackInfoCallback(final Audio19592 owner, final AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}
	
	/**
	 * When info arrives, the waiting dialog is closed, the track fields are filled, and the track
	 * info dialog is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Close the waiting track info dialog
	    owner.removeDialog(3);
	    
	    owner.finishTrackInfoLookup();
	    
	    // OPEN THE TRACK INFO
	    owner.trackTitle = item.title;
	    if (trackInfo != null) {
	        owner.trackArtist = trackInfo.artist;
	        owner.trackAlbum = trackInfo.album;
	        owner.trackYear = trackInfo.year;
	    } else {
	        // With no info, these fields are cleared to empty strings so values from an earlier
	        // track are not shown.
	        owner.trackArtist = "";
	        owner.trackAlbum = "";
	        owner.trackYear = "";
	    }
	    // Set to "" in both branches, since only artist, album and year are read from trackInfo.
	    owner.trackShoutcast = "";
	    owner.trackDescription = item.description;
	    owner.refreshTrackInfoViews();
	    owner.trackInfoDialogShown = true;
	    owner.prepareTrackInfoDialog();
	    owner.showDialog(2);
	}
}
