/*
 * Completes a file-tag lookup for one AudioItem by rewriting the owner's trackInfo fields and then
 * asking it to show dialog 2. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo result, or are blank when it is null. The Shoutcast field is always
 * blank, and showingTrackInfo is set before the dialog is prepared and shown.
 */
package com.mivorio.dev27966.app200513;

/**
 * Closes dialog 3 and opens dialog 2, filled with the loaded info plus the item's own title and
 * description.
 */
final class Audio19590TrackInfoCallback implements TrackInfoCallback {
   final Audio19590 owner;
   final AudioItem item;

   Audio19590TrackInfoCallback(Audio19590 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      if(trackInfo != null) {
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
