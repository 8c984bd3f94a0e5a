/*
 * Opens dialog 2 for an item without any tag lookup. It closes dialog 3, ends the lookup, fills
 * the owner's fields with the item's title and description, and leaves artist, album, year and
 * stream info empty.
 */
package com.mivorio.dev27966.app200513;

final class Audio19186TrackInfoRunnable
	implements Runnable
{
	final Audio19186 owner;
	final AudioItem item;

	Audio19186TrackInfoRunnable(Audio19186 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
