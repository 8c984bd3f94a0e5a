/*
 * Reports a failed track-info lookup on an Audio19590 screen: when run, the owner's dialog 3 is
 * removed and a long toast with unable_to_get_track_info appears, with the owner as the toast's
 * Context.
 */
package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19590ErrorRunnable implements Runnable {
   final Audio19590 owner;

   Audio19590ErrorRunnable(Audio19590 activity) {
      owner = activity;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      // Closes dialog 3 and shows a toast.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
