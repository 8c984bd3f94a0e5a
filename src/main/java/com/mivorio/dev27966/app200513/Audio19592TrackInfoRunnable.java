/*
 * Runnable that ends a track info lookup without info: it closes dialog 3, shows the item's title
 * and description with artist, album, year and shoutcast blank, and opens dialog 2.
 */
package com.mivorio.dev27966.app200513;

final class Audio19592TrackInfoRunnable implements Runnable {
	final Audio19592 owner;
	final AudioItem item;
	
	Audio19592TrackInfoRunnable(Audio19592 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
	   owner.finishTrackInfoLookup();
	   owner.prepareTrackInfoDialog();
	   owner.trackTitle = item.title;
	   owner.trackArtist = "";
	   owner.trackAlbum = "";
	   owner.trackYear = "";
	   owner.trackShoutcast = "";
	   owner.trackDescription = item.description;
	   owner.refreshTrackInfoViews();
	   owner.trackInfoDialogShown = true;
	   owner.showDialog(2);
	}
}
