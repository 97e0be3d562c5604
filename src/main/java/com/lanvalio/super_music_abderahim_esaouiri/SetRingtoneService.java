/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, folder and type extras, openTrack picks where the bytes come from and publicFolder picks
 * the target folder. The copied file is registered with the media store before it becomes the
 * system default. The outcome is always reported by a local broadcast, RINGTONE_SET or ERROR, so a
 * screen must listen for both.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound. Each start is
 * one job, run on the worker thread: the track is copied to the public Ringtones, Notifications
 * or Alarms folder, added to the media store and made the default for its type. The screens have
 * already checked the storage and write-settings permissions and refused live streams.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; when the extra is
     * missing, TYPE_RINGTONE is used.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Carries the caught exception's toString() on a BROADCAST_ERROR intent.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Any failing step ends the job with ERROR before the system setting is touched.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // The copy keeps the track's file name. A uri ending in /music/song.mp3 with the alarm
            // type becomes song.mp3 in the public Alarms folder, and an earlier copy with that
            // name is overwritten.
            File file = new File(publicFolder(type), Uri.parse(item.uri).getLastPathSegment());
            try (InputStream in = openTrack(item, folder)) {
                // The public folder may not exist yet; if it can't be made, FileOutputStream
                // throws and the job ends with ERROR.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies in 8 KB chunks until read returns -1; try-with-resources closes both
                    // streams even when a write fails.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension alone, and null when the extension is not known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // At most one of the three flags is true: the one that matches the requested type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The media store keeps one row a file, so a track set before gets its row updated.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri rowUri = null;
            try (Cursor cursor = getContentResolver().query(contentUri, new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                // The cursor is null when the provider fails; then, as when no row matches, a new
                // row is inserted.
                if (cursor != null && cursor.moveToFirst()) {
                    rowUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            }
            if (rowUri != null) {
                getContentResolver().update(rowUri, values, null, null);
            } else {
                rowUri = getContentResolver().insert(contentUri, values);
            }
            // insert returns null when the provider refuses the row; throwing here sends that case
            // to the ERROR broadcast as well.
            if (rowUri == null) {
                throw new IOException("The media store did not take " + path);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, rowUri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }

        // LocalBroadcastManager delivers only when every category on the intent is in the
        // receiver's filter, so receivers must add CATEGORY_DEFAULT to theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's bytes: an asset under the playlist's folder, a downloaded copy, otherwise the
     * web file by its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // A downloaded copy is used before both the asset and the web, so a cached track needs no
        // network.
        File cached = AudioCacheMap.cachedCopy(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        if (item.isAsset()) {
            // With folder "tracks" and uri "a.mp3" the asset path is "tracks/a.mp3"; a null or
            // empty folder uses the uri itself as the path.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Ten seconds each for connecting and for every read, so a stalled server ends the job
        // with ERROR instead of holding the worker thread.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Any code other than 200 fails the job; the connection is released first because its
            // stream is never returned.
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static File publicFolder(int type) {
        // Any type other than alarm or notification falls back to the Ringtones folder.
        String name = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        return Environment.getExternalStoragePublicDirectory(name);
    }
}
