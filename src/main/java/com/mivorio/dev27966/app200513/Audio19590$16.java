package com.mivorio.dev27966.app200513;

/**
 * Bound to one AudioItem. On success it shows that item's track info together with the loaded
 * stream metadata.
 */
final class Audio19590$16 implements ShoutcastInfoTask.LoadCallback {
   final Audio19590 this$0;
   final AudioItem val$audioItem;

   Audio19590$16(Audio19590 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      this.this$0.showTrackInfoDialog(this.val$audioItem, metadata);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Keep the response for these error codes
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }
      this.this$0.showTrackInfoDialog(this.val$audioItem, StreamMetadata.empty());

   }
}
