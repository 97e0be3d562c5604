/*
 * Runs each of the nine audio screens end to end, reached as a user would reach it: opened from
 * MainActivity's list. One AudioService and one AudioCacheService instance answer both the
 * screen's binds and the intents it starts, which pump delivers to them. setUp builds this setting
 * once per screen: a local TestServer for web files and live streams, AsyncTasks that run inline,
 * and a media player in which every track lasts 60 s and prepares at once. Each test then drives
 * the activity through views, menus, context menus, dialogs and permission results, pumping after
 * every step so services, broadcasts and views settle before the asserts.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Every job of an audio screen, from the launcher, through the real activity and the services it
 * starts and binds. Each screen joins by its entry in screens(). Rows 0, 1 and 2 of every screen's
 * list are an asset, a web file and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The package prefix is shared by the activity class names and the service actions, as in
     * PREFIX + "audio.action.START".
     */
    static final String PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each screen is named as its activity class, and its position in MainActivity.SCREENS
        // picks its row in the launcher.
        return Arrays.asList(new Object[][]{{"Audio591612"}, {"Audio591614"}, {"Audio591615"}, {"Audio591616"},
                {"Audio591619"}, {"Audio591620"}, {"Audio591621"}, {"Audio591622"}, {"Audio591623"}});
    }

    private final String screen;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, keyed by class name, so a bind and a later started
     * intent reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    private TestServer server;
    private AudioService audioService;
    /**
     * Kept so that tearDown, and the test that recreates the screen, can drive the activity's
     * lifecycle.
     */
    private org.robolectric.android.controller.ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Runs every AsyncTask on the calling thread when it is executed, so track-info lookups
        // finish within the click that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Tracks last 60000 ms, shown as 1:00, and prepare with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registers LegacyMediaStore under MediaStore's authority for the screen's
        // content-resolver calls.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        audioService = (AudioService) service(AudioService.class);
        // Both the START and PLAY bind intents resolve to the same AudioService binder, so
        // whichever one the screen binds with, it talks to audioService.
        for (String action : Arrays.asList("audio.action.START", "audio.action.PLAY")) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PREFIX + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        // The cache service's bind is answered by the same AudioCacheService instance that pump
        // delivers started intents to.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        // From the launcher
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Taps the launcher row at this screen's index in MainActivity.SCREENS, then builds the
        // screen from the intent that tap started.
        shadowOf(rows).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        controller = Robolectric.buildActivity(Class.forName(PREFIX + screen).asSubclass(Activity.class),
                shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        // Lets the requests the screen starts while opening run to completion before any test
        // begins.
        pump();
    }

    @After
    public void tearDown() {
        // Its receivers stay registered with the process-wide LocalBroadcastManager until it stops.
        controller.pause().stop().destroy();
        server.close();
        // The table of cache maps is static: other tests play without a cache.
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    private Service service(Class<? extends Service> type) {
        Service service = services.get(type.getName());
        // The first use of a class creates the service and runs its onCreate; later uses return
        // that same instance.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return service;
    }

    /**
     * Hands each intent the app started to its service, as the system would, and lets the main
     * thread run, until nothing is left to do.
     */
    void pump() throws Exception {
        for (Intent intent; ; ) {
            // Each round lets the main thread run 10 ms of posted work before looking for the next
            // started service.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Robolectric lists the screen's binds as started services too
            if (new Intent(PREFIX + "audio.action.START", null, app, AudioService.class).filterEquals(intent)
                    || new Intent(app, AudioCacheService.class).filterEquals(intent)) {
                // filterEquals compares action, data, type, class and categories but not extras,
                // so these bind intents are skipped whatever extras they carry.
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            // IntentServices have their work run right here through onHandleIntent; CANCEL intents
            // are the exception and go through onStartCommand, the path on which a cancel ends the
            // requests handled after it.
            if (service instanceof android.app.IntentService && !String.valueOf(intent.getAction()).endsWith("CANCEL")) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Other services receive the intent the way a started service would, with start id
                // 1.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Pumps until the condition holds, while downloads run on their own threads (5 s at most). */
    private void await(java.util.function.BooleanSupplier condition) throws Exception {
        // Sleeps 10 ms between pumps so download threads can make progress, for up to 500 rounds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            pump();
        }
        // Fails if the condition still does not hold after about 5 s.
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        list.measure(0, 0);
        // A 2000-pixel-high layout fits every row, so the child index matches the list position;
        // measuring on every call picks up changes since the last layout.
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) throws Exception {
        // The item is clicked as if from the options menu, and pump then delivers whatever it
        // started.
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    /** Long-presses a row and chooses the context-menu item of the group. */
    private void contextMenu(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        MenuItem chosen = null;
        // If several items share the group, the last one is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        // Item ids carry the row position, so the chosen item must name the row that was pressed.
        assertEquals(row, chosen.getItemId());
        // The item is passed straight to the activity as if the user had chosen it.
        activity.onContextItemSelected(chosen);
        pump();
    }

    @Test
    public void listShowsTheScreensTracksAndAnExpandableListIsSavedAndRefreshed() throws Exception {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) row(0)).getText().toString());
        assertEquals("Live Radio", ((TextView) row(2)).getText().toString());
        // The first row starts out activated as the current track.
        assertTrue(row(0).isActivated());
        java.io.File saved = app.getFileStreamPath(screen + "_playlist.json");
        // Only the track types matter for isExpandable here; the files resource id passed is 0.
        int types = app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName());
        if (Playlist.isExpandable(app, types, 0)) {
            // Loaded, found missing, expanded from the web playlist and saved
            assertTrue(saved.delete());
            // Refresh must rebuild the deleted file, and the list still shows three rows
            // afterwards.
            menu(R.id.refresh);
            assertTrue(saved.exists());
            assertEquals(3, list().getAdapter().getItemCount());
        } else {
            // A screen without a playlist entry never writes a saved playlist.
            assertFalse(saved.exists());
        }
    }

    @Test
    public void playPauseStopNextPreviousAndSeek() throws Exception {
        // Tapping row 1 plays the web file served by TestServer.
        row(1).performClick();
        pump();
        assertTrue(audioService.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        // The 60000 ms length shows as 1:00 and is also the seek bar's maximum.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(row(1).isActivated());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at the halfway point of the
        // 60 s track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals("0:30", text(R.id.time_current));
        // The position is read in whole seconds, so 30000 ms gives 30.
        assertEquals(30, audioService.getCurrentPosition() / 1000);

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        // Pausing brings the play button back into view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        click(R.id.next);
        // next and prev step from row 1 to the live stream at row 2 and back again.
        assertEquals("Live Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tone", text(R.id.track_title));

        click(R.id.stop);
        // The player is stopped by both the button and the menu item; after the second stop the
        // service is still stopped, with an empty title and 0:00.
        menu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKept() throws Exception {
        // One click of each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // The modes are stored in one preferences file shared by every screen.
        android.content.SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        row(0).performClick();
        pump();
        // The stored repeat mode reaches the service when a track is played.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    private Dialog trackInfo(int row) throws Exception {
        // Group 6 is the screen's track-info item.
        contextMenu(row, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTagsAndStreamFiguresOrAToast() throws Exception {
        // For "Audio591612", substring(5) gives "591612", so folder reads
        // "Audio591612/playlist_1030964_879380_591612", the path the playlist is built under.
        String folder = screen + "/playlist_1030964_879380_" + screen.substring(5);
        // The screen opens its own descriptor of the asset: every descriptor stands for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> folder);
        DataSource source = DataSource.toDataSource(folder);
        // The tags registered for this data source are what the retriever returns for row 0's
        // asset.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(0);
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        // No album tag was given, so the album row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        // Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        dialog = trackInfo(2);
        // The live stream's information comes from the stream itself: its title ends in Night
        // Songs, and the figures 12 and 20 fill metadata_current_listeners.
        assertTrue(text(dialog, R.id.title_text).endsWith("Night Songs"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 20)));

        activity.showDialog(3);
        pump();
        // At this point, showing dialog 3 gives the unable_to_get_track_info toast rather than a
        // dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoStillLookedUpWhenTheScreenTurnsIsShownAfterIt() throws Exception {
        // A no-op executor drops the lookup that the context menu starts, so it is still
        // unfinished when the screen is torn down.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, 6);
        // The executor is restored so that lookups after the rebuild run inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        android.os.Bundle state = new android.os.Bundle();
        // Saves the instance state and destroys the screen as a configuration change would, then
        // rebuilds it from the same intent and that saved state.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
        activity = controller.get();
        // Android rebuilds and prepares the open dialog with the new screen; Robolectric leaves that to the test
        activity.showDialog(3);
        pump();
        // The rebuilt screen's dialog has its track-info views, so the track info was looked up
        // for the new screen.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package: MODE_ERRORED refuses it
        // and MODE_ALLOWED grants it.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionStepsAndTheRefusals() throws Exception {
        // External storage is reported as mounted for the whole test.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        allowWriteSettings(android.app.AppOpsManager.MODE_ERRORED);
        // Group 1 is the ringtone item; while settings writes are refused, the screen first asks
        // in a dialog, which the positive button accepts.
        contextMenu(0, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings;
        // Skips other started activities until the one with request code 50, whose data names this
        // package.
        do {
            settings = shadowOf(activity).getNextStartedActivityForResult();
        } while (settings.requestCode != 50);
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(android.app.AppOpsManager.MODE_ALLOWED);
        // The app-op is granted before the result arrives, so the screen goes on to request
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered with request code 1 and the permission granted.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        pump();
        assertNotNull(setting(Settings.System.RINGTONE));

        // Group 2 on the web file sets the notification sound and group 3 on the asset sets the
        // alarm; both succeed now that the permissions are held.
        contextMenu(1, 2);
        contextMenu(0, 3);
        assertNotNull(setting(Settings.System.NOTIFICATION_SOUND));
        assertNotNull(setting(Settings.System.ALARM_ALERT));

        // A live stream cannot become the alarm sound, so the only result is a toast naming the
        // alarm sound.
        contextMenu(2, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With no phone type, the ringtone group 1 no longer appears in a row's menu.
        shadowOf((TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != 1);
        }
    }

    private String shared() {
        // The share is sent as ACTION_SEND with the text in EXTRA_TEXT.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheContextMenuAndTheMenuAndGoToCurrentTrack() throws Exception {
        // Group 4 shares a row; for a web file the text is its title followed by its uri.
        contextMenu(1, 4);
        String uri = ((PlaylistAdapter) list().getAdapter()).getItem(1).uri;
        assertEquals(app.getString(R.string.listening_to, "Evening Tone " + uri), shared());
        row(0).performClick();
        pump();
        menu(R.id.share);
        // The options-menu share names the track just played, and for the asset row that is its
        // title only.
        assertEquals(app.getString(R.string.listening_to, "Morning Tone"), shared());
        menu(R.id.goto_current_track);
        // At this point goto_current_track ends in the no_current_track toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadDownloadAndPlayCancelAndDelete() throws Exception {
        String uri = ((PlaylistAdapter) list().getAdapter()).getItem(1).uri;
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        // Group 12 downloads the web file into the cache, and await waits for the download thread
        // to finish.
        contextMenu(1, 12);
        await(() -> cache.isCached(uri));
        java.io.File file = new java.io.File(cache.getCachePath(uri));
        assertTrue(file.exists());

        // Group 19 deletes both the cached file and its cache entry.
        contextMenu(1, 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));

        // The server's gate is a latch of one that is released only after the cancel, so the
        // download started from group 11 is still waiting when group 13 cancels it.
        server.gate = new java.util.concurrent.CountDownLatch(1);
        contextMenu(1, 11);
        contextMenu(1, 13);
        server.gate.countDown();
        // The cache item ends in CANCELLED, and nothing is cached.
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));

        server.gate = null;
        // With the gate removed, group 11 downloads the file and then plays it from the cache
        // rather than streaming it.
        contextMenu(1, 11);
        await(() -> audioService.isPlaying());
        assertTrue(cache.isCached(uri));
        assertFalse(audioService.isStreaming());
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up starts MainActivity and finishes the screen.
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
