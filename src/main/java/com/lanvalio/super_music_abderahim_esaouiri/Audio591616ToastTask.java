/*
 * Runnable that holds only the Audio591616 activity and uses it both to remove dialog 3 and as the
 * context for the toast.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class Audio591616ToastTask implements Runnable {
    final Audio591616 activity;
    Audio591616ToastTask(Audio591616 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast when track info cannot be obtained.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
