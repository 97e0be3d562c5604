/*
 * Declares only the nested callback that an AudioCacheMap uses to report each state it sets for a
 * URI key.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * What follows the download cache; the cache service is one, and a cache map tells its status
 * listener of every state it sets.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
