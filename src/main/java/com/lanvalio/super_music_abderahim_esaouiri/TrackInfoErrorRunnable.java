package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Activity;
import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure. Serves both Audio591620 and Audio591623.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Activity activity;

    TrackInfoErrorRunnable(final Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
