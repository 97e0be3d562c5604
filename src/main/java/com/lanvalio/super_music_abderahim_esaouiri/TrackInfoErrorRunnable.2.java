package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio591623 owner;

	TrackInfoErrorRunnable(Audio591623 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// 3: track info loading dialog
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
