package com.lanvalio.super_music_abderahim_esaouiri;

import android.widget.Toast;

final class Audio591622ToastTask implements Runnable {
    
    final Audio591622 outer;
    
    Audio591622ToastTask (Audio591622 audio591622) {
        this.outer = audio591622;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
