package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * How the screens play their tracks, as stored in the podcast preferences.
 */
public enum PlaybackMode {
    STREAM
}
