/*
 * An IntentService that writes one registered cache map to disk on its worker thread and announces
 * the result by local broadcast. It may be started as a foreground service, so onStartCommand
 * enters the foreground before super queues the intent. enterForeground is shared with the
 * updater, which uses its own id.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map the cache service registered under a file name to that file in the app's
 * files folder, then broadcasts SAVED, CANCELLED (no map is registered) or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground on Android O and
     * later; this uses the cache service's channel. Ids 2 and 3 (saver, updater) are apart from
     * the player's 1.
     */
    static void enterForeground(Service service, int id) {
        // Below O this posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The audio_cache channel is not created here; it must already exist on O and later.
            service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.app_name))
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start and before the intent is queued, so the service is in the foreground
        // before the work begins.
        enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.AUDIO_EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // With no registered map nothing is written, so an existing file keeps its old contents.
        String result = map == null ? "CANCELLED" : map.writeTo(getFileStreamPath(fileName)) ? "SAVED" : "ERROR";
        // Only the file name goes back, while the loader and updater echo all of the request's
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.AUDIO_EXTRA_FILENAME, fileName));
    }
}
