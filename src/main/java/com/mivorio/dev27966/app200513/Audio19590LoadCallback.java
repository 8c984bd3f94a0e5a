/*
 * Receives the result of one ShoutcastInfoTask lookup for the bound item and answers both outcomes
 * with owner.showTrackInfoDialog, so a dialog follows whether the lookup succeeded or failed.
 */
package com.mivorio.dev27966.app200513;

/**
 * Bound to one AudioItem. On success it shows that item's track info together with the loaded
 * stream metadata.
 */
final class Audio19590LoadCallback implements ShoutcastInfoTask.LoadCallback {
   final Audio19590 owner;
   final AudioItem item;

   Audio19590LoadCallback(Audio19590 activity, AudioItem audioItem) {
      owner = activity;
      item = audioItem;
   }

   @Override
   public final void onLoaded(StreamMetadata metadata) {
      owner.showTrackInfoDialog(item, metadata);
   }

   @Override
   public final void onError(String uri, int errorCode) {
      // Keep the stream URI for these error codes
      if(errorCode == -3 || errorCode == -1) {
         owner.lastBadUrl = uri;
      }
      // Every error code reaches this call with StreamMetadata.empty(), after the optional
      // lastBadUrl write above.
      owner.showTrackInfoDialog(item, StreamMetadata.empty());

   }
}
