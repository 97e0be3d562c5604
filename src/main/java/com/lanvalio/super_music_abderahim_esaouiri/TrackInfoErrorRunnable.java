package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio591620 activity;

    TrackInfoErrorRunnable(final Audio591620 audio591620)
    {
        activity = audio591620;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
