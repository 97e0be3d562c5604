/*
 * Runs SetRingtoneService's onHandleIntent directly under Robolectric, with a SQLite-backed media
 * provider registered for MediaStore.AUTHORITY, and records every local broadcast the service
 * sends. Each test builds an AudioItem from the app's resource arrays and runs one job through
 * setSound, which checks the action of the last broadcast. It then calls assertSet, which checks
 * three things: the tone's bytes were copied into the public directory for the type, the matching
 * system setting names a media row, and that row holds the file path, the title and only the right
 * type flag. The cases are an asset track, a repeated set that reuses its row, a web track fetched
 * from TestServer or read from the download cache, and an unreadable file.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static android.provider.Settings.System.ALARM_ALERT;
import static android.provider.Settings.System.NOTIFICATION_SOUND;
import static android.provider.Settings.System.RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService, started with the extras the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final String SET = SetRingtoneService.BROADCAST_RINGTONE_SET;
    /**
     * Every intent the receiver from setUp gets, in arrival order; setSound reads only the last
     * one, so broadcasts from earlier jobs in the same test never affect its check.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Stand-in for the media store as an app targeting SDK 28 sees it: rows by file path (_data,
     * one row a file). Robolectric's own fake takes only scoped-storage inserts.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * In-memory database with no file, created with each provider instance, so the audio table
         * starts empty whenever setUp registers a new provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // _data is UNIQUE, so a second insert for the same file path fails; the other columns
            // are left untyped, so any ContentValues type is stored as given.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title, mime_type,"
                    + " is_ringtone, is_notification, is_alarm, is_music)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("audio", null, values);
            // SQLiteDatabase.insert returns -1 when the insert fails (for example a duplicate
            // _data), which becomes a null Uri; otherwise the id is appended to the given uri,
            // e.g. id 3 gives that uri followed by /3.
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // A where clause is applied to the whole table whatever the uri is; with no where
            // clause the uri's last segment is taken as the row id, so a row uri ending in /5
            // returns only row 5. The sort order is ignored.
            return where != null ? db.query("audio", columns, where, args, null, null, null)
                    : db.query("audio", columns, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Only the row whose id ends the uri is updated; the where clause and its args are
            // ignored, so a uri not ending in a row id updates nothing and returns 0.
            return db.update("audio", values, "_id=?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Registers the provider under the media store's authority, so resolver calls on
        // MediaStore uris during the test reach this table.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts tagged with the default category through as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers through the main looper, which is why setSound idles it
        // before reading broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Asset folder of a screen's playlist, e.g. "591615" gives
     * "Audio591615/playlist_1030964_879380_591615".
     */
    private static String folder(String screen) {
        return "Audio" + screen + "/playlist_1030964_879380_" + screen;
    }

    /**
     * Looks up the screen's four string-array resources by name, e.g. Audio591615_track_files and
     * Audio591615_track_titles, and builds the playlist from them; getIdentifier returns 0 for a
     * name that is not found.
     */
    private AudioItem track(String screen, int index) {
        int[] ids = new int[4];
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            ids[i] = context.getResources().getIdentifier("Audio" + screen + "_track_" + arrays[i], "array",
                    context.getPackageName());
        }
        return new Playlist.PlaylistExpander(context).fromResources(context, ids[0], ids[1], ids[2], ids[3]).build()
                .getItem(index);
    }

    /** Runs one job as a screen starts it, and checks the broadcast that ends it. */
    private void setSound(AudioItem item, String folder, int type, String broadcast) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calling onHandleIntent on the created service runs the job synchronously on the test
        // thread instead of on the IntentService worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // Delivers the local broadcasts that the job queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = broadcasts.get(broadcasts.size() - 1);
        // The error message extra is the assertion's message, so an unexpected error broadcast
        // shows the service's reason on failure.
        assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), broadcast, result.getAction());
    }

    /**
     * The setting names a row for the written copy of the tone of screen toneOf, with the item's
     * title and only the flag of its type set; returns the row.
     */
    private Uri assertSet(AudioItem item, String setting, String directory, String flag, String toneOf)
            throws Exception {
        // The copy is named after the last path segment of the item's uri and is placed in the
        // public directory given for the type.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri)
                .getLastPathSegment());
        // Each screen's tone is morning.wav in its asset folder, so toneOf selects which file's
        // bytes the copy must equal.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets", folder(toneOf), "morning.wav")),
                Files.readAllBytes(file.toPath()));
        // The system setting stores the media row uri as a string.
        Uri row = Uri.parse(Settings.System.getString(context.getContentResolver(), setting));
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, IS_RINGTONE, IS_NOTIFICATION,
                IS_ALARM, MediaStore.Audio.AudioColumns.IS_MUSIC};
        try (Cursor cursor = context.getContentResolver().query(row, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file.getAbsolutePath(), cursor.getString(0));
            assertEquals(item.title, cursor.getString(1));
            // Columns 2 to 5 are the three type flags and is_music; only the column equal to flag
            // may be 1, e.g. for IS_ALARM the expected values are 0, 0, 1, 0. Each failure names
            // its column.
            for (int i = 2; i < columns.length; i++) {
                assertEquals(columns[i], columns[i].equals(flag) ? 1 : 0, cursor.getInt(i));
            }
        }
        return row;
    }

    @Test
    public void assetTrackBecomesTheRingtoneAgainAndAgain() throws Exception {
        AudioItem item = track("591615", 0);
        setSound(item, folder("591615"), TYPE_RINGTONE, SET);
        // The row uri is kept so the second run can be compared with it.
        Uri row = assertSet(item, RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, "591615");
        // The same file again keeps its one row
        setSound(item, folder("591615"), TYPE_RINGTONE, SET);
        assertEquals(row, assertSet(item, RINGTONE, DIRECTORY_RINGTONES, IS_RINGTONE, "591615"));
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() throws Exception {
        AudioItem item = track("591620", 0);
        setSound(item, folder("591620"), TYPE_ALARM, SET);
        assertSet(item, ALARM_ALERT, DIRECTORY_ALARMS, IS_ALARM, "591620");
        // Setting the alarm sound must not write the ringtone setting, which no step of this test
        // sets.
        assertNull(Settings.System.getString(context.getContentResolver(), RINGTONE));
    }

    @Test
    public void webTrackBecomesTheNotificationSoundFromTheWebOrItsDownloadedCopy() throws Exception {
        AudioItem item = track("591615", 1);
        // The server stops as soon as this job ends, so the cached run below has nothing to reach
        // over the web.
        try (TestServer server = new TestServer()) {
            setSound(item, folder("591615"), TYPE_NOTIFICATION, SET);
        }
        // The server sends screen 591612's tone
        assertSet(item, NOTIFICATION_SOUND, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, "591612");

        // With no server, the downloaded copy (here screen 591620's tone) is used
        AudioCacheMap cache = new AudioCacheMap(null);
        // cacheDir is static and shared across tests, so its value is saved here and restored in
        // the finally block.
        String cacheDir = AudioCacheMap.cacheDir;
        // Points the cache at screen 591620's asset folder, so the download path morning.wav
        // resolves to that screen's tone.
        AudioCacheMap.cacheDir = "src/main/assets/" + folder("591620");
        cache.setDownloadPath(item.uri, "morning.wav");
        cache.setCached(item.uri, true);
        AudioCacheService.putMap("audio_cache.dat", cache);
        try {
            setSound(item, folder("591615"), TYPE_NOTIFICATION, SET);
        } finally {
            // Clearing the map and restoring cacheDir keep this cache out of later tests, even
            // when the job throws.
            AudioCacheService.putMap("audio_cache.dat", null);
            AudioCacheMap.cacheDir = cacheDir;
        }
        assertSet(item, NOTIFICATION_SOUND, DIRECTORY_NOTIFICATIONS, IS_NOTIFICATION, "591620");
    }

    @Test
    public void unreadableTrackGivesErrorAndChangesNoSetting() throws Exception {
        AudioItem item = track("591615", 0);
        // A file that is not in the playlist's folder
        item.uri = "missing.wav";
        // An error broadcast is expected instead of the set broadcast.
        setSound(item, folder("591615"), TYPE_RINGTONE, SetRingtoneService.BROADCAST_ERROR);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, TYPE_RINGTONE));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(DIRECTORY_RINGTONES), "missing.wav")
                .exists());
    }
}
