/*
 * Used when an item gets no lookup at all. When run, it closes dialog 3, resets the owner's
 * fields, writes the item's title and description with every other field blank, refreshes the
 * views, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev27966.app200513;

/**
 * Shows dialog 2 without any lookup. Only the item's title and description are filled, and the
 * other fields are blanked.
 */
final class Audio19590TrackInfoRunnable implements Runnable {
   final Audio19590 owner;
   final AudioItem item;

   Audio19590TrackInfoRunnable(Audio19590 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      // Here prepareTrackInfoDialog runs before the fields are filled, unlike the
      // TrackInfoCallback path.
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
