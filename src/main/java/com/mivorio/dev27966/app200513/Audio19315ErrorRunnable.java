/*
 * Removes dialog 3 from the owning Audio19315 activity and then shows a long toast built from the
 * given string resource id.
 */
package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19315ErrorRunnable implements Runnable {
    final Audio19315 owner;
    final int messageId;

    Audio19315ErrorRunnable(Audio19315 audio, int messageId) {
        owner = audio;
        this.messageId = messageId;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(owner, messageId, Toast.LENGTH_LONG).show();
    }
}
