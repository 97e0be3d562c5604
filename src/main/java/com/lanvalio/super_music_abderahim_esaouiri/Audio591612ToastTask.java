/*
 * Ends a track info load that yielded nothing. As a Runnable it can be posted rather than run
 * inside a dialog callback.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio591612ToastTask implements Runnable {
	final Audio591612 outer;

	Audio591612ToastTask(Audio591612 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
