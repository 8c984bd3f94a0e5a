/*
 * Receives the tags read for a non-stream item. It closes the owner's dialog 3, ends the lookup,
 * copies the item's title and description and the tags into the owner's fields, and opens dialog 2
 * from those fields.
 */
package com.mivorio.dev27966.app200513;

final class Audio19186TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio19186 owner;
	final AudioItem item;

	Audio19186TrackInfoCallback(Audio19186 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		// A null result means the file could not be read, so artist, album and year are set to
		// empty strings rather than left at older values.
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
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
