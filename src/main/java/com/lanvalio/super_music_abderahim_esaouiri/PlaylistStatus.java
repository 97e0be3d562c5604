/*
 * Lists each stage of a playlist's load, expansion and save, with its in-progress, failed,
 * cancelled and finished outcomes.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * Where a playlist manager's last load, expansion or save stands. The names are stored in
 * preferences and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED, SAVING, ERROR_SAVING, SAVED
}
