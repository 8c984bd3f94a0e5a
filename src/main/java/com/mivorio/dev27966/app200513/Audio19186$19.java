package com.mivorio.dev27966.app200513;

import android.widget.Toast;

final class Audio19186$19
	implements Runnable
{
	final Audio19186 owner;

	Audio19186$19(Audio19186 owner) { this.owner = owner; }

	@Override
	public final void run() {
		// Closes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
