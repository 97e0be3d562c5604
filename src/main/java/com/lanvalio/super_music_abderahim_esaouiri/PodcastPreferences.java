/*
 * Reads the playback mode from the default shared preferences.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The playback settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored playback mode (its constant's name under "playback_mode"); STREAM when none is
     * stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        // A stored string that names no PlaybackMode constant makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
