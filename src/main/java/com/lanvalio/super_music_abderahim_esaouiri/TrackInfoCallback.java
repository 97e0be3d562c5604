/*
 * Callback through which a tag-reading task hands back its TrackInfo result.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Receives, on the main thread, the tags a tag task read; null when no tags could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
