package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	private final Audio591615 outer;

	TrackInfoErrorTask(Audio591615 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Closes the metadata dialog before the toast, leaving the track fields unchanged.
		this.outer.removeDialog(Audio591615.DIALOG_GET_METADATA);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
