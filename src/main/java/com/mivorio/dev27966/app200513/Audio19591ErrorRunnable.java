/*
 * Runnable form of the failure report for an Audio19591 screen; the owner is both the host of the
 * removed dialog and the Context of the long toast.
 */
package com.mivorio.dev27966.app200513;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user the track info could not be fetched.
 */
final class Audio19591ErrorRunnable implements Runnable {

    final Audio19591 owner;

    Audio19591ErrorRunnable(Audio19591 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is the loading dialog
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
