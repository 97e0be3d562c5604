/*
 * Drives AudioService directly through onStartCommand, using intents built from its own action
 * getters, and checks both its getters and the local broadcasts it sends. setUp makes every track
 * 1000 ms long with a 10 ms prepare and records each broadcast in events. It then builds screen
 * Audio591615's three-track playlist from resources and hands it to a newly created service. Every
 * send idles the main looper for 100 ms, which is long enough to finish a prepare but not to reach
 * a track's end, so each call leaves the service settled in the state its action leads to.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven by its intents, with Robolectric's media player as the decoder: every
 * track lasts 1 s and takes 10 ms to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** The broadcasts, as "NAME" or "NAME:extra". */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The provider answers for every data source, so all three tracks, the live stream
        // included, get the same 1000 ms length and 10 ms prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        IntentFilter filter = new IntentFilter();
        // Only these four broadcast names reach events; any other action the service sends is
        // ignored.
        for (String name : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(AudioService.BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The broadcast name is the action with AudioService.BROADCAST removed, so
                // BROADCAST + "STATE_CHANGED" is recorded as "STATE_CHANGED".
                String name = intent.getAction().substring(AudioService.BROADCAST.length());
                // Takes whichever extra comes first and casts it to String, so this reads a single
                // string extra; an intent with no extras, such as TRACK_CHANGED here, is logged by
                // its name alone.
                String extra = intent.getExtras() == null ? null : (String) intent.getExtras().get(
                        intent.getExtras().keySet().iterator().next());
                events.add(extra == null ? name : name + ":" + extra);
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio591615/playlist_1030964_879380_591615";
        // The owner class becomes the target of the foreground notification's content intent,
        // which playPauseStop checks.
        expander.ownerClassName = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615";
        playlist = expander.fromResources(context, R.array.Audio591615_track_files, R.array.Audio591615_track_titles,
                R.array.Audio591615_track_descriptions, R.array.Audio591615_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Every action carries a TRACK_INDEX extra; for play it picks the track, so 2 starts the
        // third one, Live Radio.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
        // 100 ms covers the 10 ms prepare, so play ends in Playing, while a track's 1000 ms end is
        // never reached here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playPauseStop() {
        send(service.getPlayAction(), 0);
        // A single play broadcasts Preparing, the track's title, a bare TRACK_CHANGED and then
        // Playing, in that order.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Morning Tone", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());
        assertEquals("com.lanvalio.super_music_abderahim_esaouiri.Audio591615",
                shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent()
                        .getComponent().getClassName());

        send(service.getPauseAction(), 0);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send(service.getStopAction(), 0);
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
        // After stop, the position reads -1 and the now-playing text is empty rather than the last
        // title.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextAtTheLastTrackStopsUnlessRepeatingAll() {
        send(service.getPlayAction(), 2);
        // With no repeat mode, next at index 2 of 3 has no track to move to, so the player stops.
        send(service.getNextAction(), 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS the same next wraps round to index 0 and keeps playing.
        send(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void repeatOneReplaysTheTrackAtItsEnd() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        events.clear();
        // After the 100 ms already idled, 1000 ms more takes the track prepared at about 10 ms
        // past its end near 1010 ms; ONE_TRACK then restarts index 2, which gives a second prepare
        // and play under the same title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Live Radio", "TRACK_CHANGED",
                "STATE_CHANGED:Playing"), events);
    }

    @Test
    public void aFailingDataSourceGivesError() {
        // The shadow player throws this IOException when track 1's URI is set as the data source,
        // so the prepare never begins.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("refused"));
        send(service.getPlayAction(), 1);
        // Only the last two broadcasts are checked: the service falls back to Stopped and then
        // reports the failure, naming the track's title.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Evening Tone"),
                events.subList(events.size() - 2, events.size()));
    }
}
