/*
 * Runs the same checks against each of the nine per-screen playlist manager IntentServices, each
 * found by name as Audio<screen>_PlaylistManager. A manager's actions and broadcasts are
 * namespaced by its own prefix, while all extras share the EXTRA prefix. Requests go straight to
 * onHandleIntent by reflection on the test thread, and the main looper is then idled so
 * LocalBroadcastManager delivers the resulting broadcasts into broadcasts. The manager's last
 * status is also read back from shared preferences named after the prefix, so each case checks
 * both the broadcast and the stored status. Playlists to load are first written with
 * PlaylistLoader.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the nine playlist managers, through the intents and broadcasts its screen uses.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike actions and broadcasts, the extras keep the same names for every screen.
     */
    static final String EXTRA = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Each suffix yields one manager class, one prefix and one set of resource names.
        for (String screen : Arrays.asList("591612", "591614", "591615", "591616", "591619", "591620", "591621",
                "591622", "591623")) {
            managers.add(new Object[]{screen});
        }
        return managers;
    }

    private final String screen;
    private final String prefix;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For screen "591612", requests look like prefix + "action.LOAD" and broadcasts like
        // prefix + "broadcast.PLAYLIST_LOADED".
        this.prefix = "com.lanvalio.super_music_abderahim_esaouiri.Audio" + screen + ".PlaylistManager.";
    }

    @Before
    public void createManager() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One instance is created per test, so a cancel and the requests handled after it reach
        // the same manager.
        manager = Robolectric.buildIntentService(managerClass()).create().get();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends IntentService> managerClass() throws ClassNotFoundException {
        return (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + ".Audio" + screen
                + "_PlaylistManager");
    }

    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; calling it directly keeps
        // the work on this thread rather than the service's worker.
        Method onHandleIntent = managerClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Local broadcasts are posted to the main looper, and idling it delivers them before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent load(String filename) {
        return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    private Intent expand() {
        // Resource ids are resolved by name for this screen, such as Audio591612_track_files;
        // SAVE_AFTER_EXPANDING has the manager write the result to expanded.json.
        return new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types")).putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastBroadcast() {
        // Strips the prefix, so the result reads like "broadcast.ERROR".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length());
    }

    private PlaylistStatus storedStatus() {
        // The preferences file is the prefix without its trailing dot, and its STATUS entry holds
        // a PlaylistStatus name.
        return PlaylistStatus.valueOf(context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
                .getString("STATUS", null));
    }

    /** A template as the screen hands it over before an expansion, saved so a LOAD makes it current. */
    private void saveTemplate(String filename) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // This is the same path the screen's playlist uses, so a LOAD of this file broadcasts it
        // as the PLAYLIST_ID.
        expander.path = "Audio" + screen + "/playlist_1030964_879380_" + screen;
        // ALL_TRACKS and "Owner" are set here so that expandWithSave can see the expansion keep
        // them.
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = "Owner";
        new Playlist.PlaylistLoader(expander.build()).save(context, filename);
    }

    private int array(String kind) {
        // getIdentifier returns 0 when no array of that name exists.
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void loadOfASavedFileBroadcastsLoaded() throws Exception {
        saveTemplate("saved.json");
        handle(load("saved.json"));
        assertEquals("broadcast.PLAYLIST_LOADED", lastBroadcast());
        // Index 0 is the LOADED broadcast itself, which names the playlist by its path.
        assertEquals("Audio" + screen + "/playlist_1030964_879380_" + screen,
                broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
    }

    @Test
    public void loadOfAMissingFileBroadcastsNotLoaded() throws Exception {
        handle(load("missing.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, storedStatus());
    }

    @Test
    public void loadOfACorruptFileBroadcastsNotLoadedWithErrorLoading() throws Exception {
        // A file whose content is not a playlist yields ERROR_LOADING, unlike the missing file's
        // NOT_FOUND.
        try (OutputStream out = context.openFileOutput("corrupt.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        handle(load("corrupt.json"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, storedStatus());
    }

    @Test
    public void expandWithSaveWritesTheExpandedList() throws Exception {
        saveTemplate("template.json");
        handle(load("template.json"));
        // The server runs only during the expansion, which fetches the web tracks;
        // try-with-resources closes it afterwards.
        try (TestServer server = new TestServer()) {
            handle(expand());
        }
        assertEquals("broadcast.PLAYLIST_SAVED", lastBroadcast());
        // The broadcasts arrive as LOADED, then EXPANDED, then SAVED once the file is written.
        assertEquals("broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction().substring(prefix.length()));
        assertEquals(PlaylistStatus.SAVED, storedStatus());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.json");
        Playlist expanded = loader.getPlaylist(context);
        assertEquals(3, expanded.size());
        // In the expanded list, the second track can be downloaded and the third is a live stream.
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).trackType.isLiveStream());
        // The repeat mode and owner came from the template, so the expansion carried them over.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals("Owner", expanded.ownerClassName);
    }

    @Test
    public void cancelEndsTheNextLoadAndExpandAsCancelled() throws Exception {
        saveTemplate("saved.json");
        handle(load("saved.json"));
        // Unlike the other requests, CANCEL goes through onStartCommand; the load and the
        // expansion handled after it both end cancelled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(load("saved.json"));
        assertEquals("broadcast.ERROR", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
        handle(expand());
        // Three broadcasts in all: the first LOADED, the cancelled load's ERROR, and the cancelled
        // expansion's broadcast, which reports its status in the STATUS extra.
        assertEquals(3, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
    }
}
