/*
 * Drops the progress dialog and shows a long toast saying track info could not be fetched.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class Audio591621ToastTask implements Runnable {
	final Audio591621 owner;

	Audio591621ToastTask(Audio591621 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses the progress dialog before the long toast.
		owner.removeDialog(Audio591621.DLG_GETTING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
