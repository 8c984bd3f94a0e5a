package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19316ErrorRunnable implements Runnable {
    final Audio19316 owner;

    Audio19316ErrorRunnable(Audio19316 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears; 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
