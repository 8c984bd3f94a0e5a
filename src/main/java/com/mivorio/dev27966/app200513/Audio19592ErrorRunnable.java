/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track info could not
 * be got.
 */
package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19592ErrorRunnable implements Runnable {
	final Audio19592 owner;
	
	Audio19592ErrorRunnable(final Audio19592 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
	    Toast.makeText(
	            owner,
	            R.string.unable_to_get_track_info,
	            Toast.LENGTH_LONG).show();
	}	     
}
