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
    static final String PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio591612"}});
    }

    private final String screen;
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private TestServer server;
    private AudioService audioService;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        audioService = (AudioService) service(AudioService.class);
        for (String action : Arrays.asList("audio.action.START", "audio.action.PLAY")) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PREFIX + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        // From the launcher
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView rows = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(rows).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen.substring(5)));
        activity = Robolectric.buildActivity(Class.forName(PREFIX + screen).asSubclass(Activity.class),
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        pump();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Service service(Class<? extends Service> type) {
        Service service = services.get(type.getName());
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            if (service instanceof android.app.IntentService && !intent.getAction().endsWith("CANCEL")) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        RecyclerView list = list();
        list.measure(0, 0);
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
        assertTrue(shadowOf(activity).clickMenuItem(id));
        pump();
    }

    /** Long-presses a row and chooses the context-menu item of the group. */
    private void contextMenu(int row, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertEquals(row, chosen.getItemId());
        activity.onContextItemSelected(chosen);
        pump();
    }

    @Test
    public void listShowsTheScreensTracks() throws Exception {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning Tone", ((TextView) row(0)).getText().toString());
        assertEquals("Live Radio", ((TextView) row(2)).getText().toString());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPauseStopNextPreviousAndSeek() throws Exception {
        row(1).performClick();
        pump();
        assertTrue(audioService.isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(row(1).isActivated());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        pump();
        assertEquals("0:30", text(R.id.time_current));
        assertEquals(30000, audioService.getCurrentPosition());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audioService.isPlaying());

        click(R.id.next);
        assertEquals("Live Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tone", text(R.id.track_title));

        click(R.id.stop);
        menu(R.id.stop);
        assertTrue(audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        android.content.SharedPreferences prefs = app.getSharedPreferences(PREFIX + "AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        row(0).performClick();
        pump();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    private Dialog trackInfo(int row) throws Exception {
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
        String folder = screen + "/playlist_1030964_879380_" + screen.substring(5);
        android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(folder + "/morning.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog dialog = trackInfo(0);
        assertEquals("The Tones", text(dialog, R.id.artist_text));
        assertEquals("2026", text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        dialog.dismiss();
        dialog = trackInfo(2);
        assertTrue(text(dialog, R.id.title_text).endsWith("Night Songs"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 20)));

        dialog.dismiss();
        activity.showDialog(3);
        pump();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
