package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19590$19 implements Runnable {
   final Audio19590 this$0;

   Audio19590$19(Audio19590 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Closes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
