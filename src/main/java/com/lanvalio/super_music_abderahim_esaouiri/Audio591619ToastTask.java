package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class Audio591619ToastTask
	implements Runnable
{
	final Audio591619 owner;
	
	Audio591619ToastTask(Audio591619 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{

        // Dialog 3 is removed first so it does not stay open after the failure toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
