/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio19589 audio;
	TrackInfoErrorRunnable(Audio19589 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
