/*
 * A Runnable that ends Audio591622's track-info wait as a failure: the progress dialog goes, and a
 * long toast says the info could not be got.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class Audio591622ToastTask implements Runnable {
    
    final Audio591622 outer;
    
    Audio591622ToastTask (Audio591622 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(Audio591622.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
