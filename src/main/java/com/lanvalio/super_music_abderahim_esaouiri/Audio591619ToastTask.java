/*
 * Runnable for the Audio591619 owner that ends an info lookup with no result: the lookup dialog
 * closes and a long toast says track info could not be obtained.
 */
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

        // DIALOG_GET_INFO is removed first so it does not stay open after the failure toast.
        owner.removeDialog(Audio591619.DIALOG_GET_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
