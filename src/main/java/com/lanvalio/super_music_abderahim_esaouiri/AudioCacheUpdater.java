/*
 * An IntentService that records one finished download in a named cache file and saves the file,
 * entering the foreground first as the saver does. The registered map is used when there is one,
 * so the map in memory and its status listener see the change. Otherwise a map read from the file,
 * or a new one, serves only this write.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the cache service's current one: the
 * key (the URI) becomes cached and DOWNLOADED at the path, in that file's registered map, else in
 * the map saved in the file, else in a new one, and the map is saved. It then broadcasts SAVED or
 * ERROR with the request's extras (key, path, and the autoplay flag and intent).
 */
public class AudioCacheUpdater extends IntentService {
    static final String BROADCAST = "com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.AUDIO_EXTRA_KEY);
        File file = getFileStreamPath(fileName);
        // Starts as ERROR, so a throw before the write or a failed write is reported as such.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // A file that fails to parse throws here, and the download is then not recorded.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // The path, cached flag and state are set before setStatus runs, so a status listener
            // sees a complete entry.
            map.setDownloadPath(key, intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (map.writeTo(file)) {
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // Reported as ERROR.
        }
        // putExtras echoes the key, path and autoplay extras so the receiver can play the
        // downloaded track.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
