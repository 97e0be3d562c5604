/*
 * An IntentService that loads one saved cache map on its worker thread and reports the outcome by
 * local broadcast. The request names the map's file. The outcome is the broadcast action's suffix,
 * and the receiver gets the request's own extras back with it.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's files folder and registers it with the cache
 * service under the file's name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (the file name and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST = "com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, and no map is registered
        // for it.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only when the whole file parses; a read or parse failure
                // leaves any earlier registration under this name as it was.
                AudioCacheService.putMap(fileName, AudioCacheMap.readFrom(file));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // putExtras copies every extra of the request, so the receiver gets back the file name and
        // MERGE_AND_DELETE it sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
