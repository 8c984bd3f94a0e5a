package com.mivorio.dev27966.app200513;

/**
 * Shows dialog 2 without any lookup. Only the item's title and description are filled, and the
 * other fields are blanked.
 */
final class Audio19590$18 implements Runnable {
   final Audio19590 this$0;
   final AudioItem val$audioItem;

   Audio19590$18(Audio19590 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      // Here prepareTrackInfoDialog runs before the fields are filled, unlike the
      // TrackInfoCallback path.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.refreshTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
