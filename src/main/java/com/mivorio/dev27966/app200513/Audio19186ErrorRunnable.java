/*
 * Runs on the UI thread when a track info lookup fails. It drops the owner's dialog 3 and shows a
 * long error toast.
 */
package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19186ErrorRunnable
	implements Runnable
{
	final Audio19186 owner;

	Audio19186ErrorRunnable(Audio19186 owner) { this.owner = owner; }

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
