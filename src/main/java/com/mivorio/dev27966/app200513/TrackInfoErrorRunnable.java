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
		// 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
