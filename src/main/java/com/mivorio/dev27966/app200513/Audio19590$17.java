package com.mivorio.dev27966.app200513;

/**
 * Closes dialog 3 and opens dialog 2, filled with the loaded info plus the item's own title and
 * description.
 */
final class Audio19590$17 implements TrackInfoCallback {
   final Audio19590 this$0;
   final AudioItem val$audioItem;

   Audio19590$17(Audio19590 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
