package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19592ErrorRunnable implements Runnable {
	final Audio19592 audio;
	
	Audio19592ErrorRunnable(final Audio19592 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
	    Toast.makeText(
	            audio,
	            R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG).show();
	}	     
}
