/*
 * A plain mutable record with public fields and no logic; callers read and write the fields
 * directly, and a new instance starts in state NONE, not cached, with progress 0.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * One track's entry in the download cache: whether its file is downloaded, the file's name in the
 * cache folder, where the download or playback stands, and the saved playback position in ms.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A fresh entry for a track the cache doesn't know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
