package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service {
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    /** The last playlist a manager loaded, for a service that waits to rebuild its list. */
    static volatile Playlist loadedPlaylist;

    /**
     * Called by a playlist manager, on its worker thread, after it loaded a saved playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager, on its worker thread, after it expanded a playlist; it gets
     * the list as it was before the expansion.
     */
    public static void onPlaylistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
