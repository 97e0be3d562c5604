/*
 * Exercises Playlist on its own. It covers moving through tracks under each repeat and sequence
 * mode, comparing identity and order, saving and loading through PlaylistLoader, and the failure
 * paths of loading and expanding. Most checks start from fixedList, which builds screen
 * Audio591615's three resource tracks into a new playlist on every call, so two calls give two
 * playlists with the same id and the same order.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Screen 591615's three tracks: an asset, a web file and a live stream. */
    private Playlist fixedList() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The path is the playlist's identity: isSame compares it, and a different path makes a
        // different playlist.
        expander.path = "Audio591615/playlist_1030964_879380_591615";
        return expander.fromResources(context, R.array.Audio591615_track_files, R.array.Audio591615_track_titles,
                R.array.Audio591615_track_descriptions, R.array.Audio591615_track_types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = fixedList();
        playlist.setCurrentIndex(2);
        // A manual next at index 2 of 3 returns false and leaves the index where it was.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK does not change a manual next at the end, which still returns false.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous wraps the other way, from 0 back to 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInTheShuffledOrder() {
        Playlist playlist = fixedList();
        playlist.sequenceMode = Playlist.SequenceMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // shuffle draws the shuffled order, and the current index read after it is taken as the
        // starting point.
        playlist.shuffle();
        int start = playlist.getCurrentIndex();
        Set<Integer> visited = new HashSet<>();
        // Three steps with ALL_TRACKS run one full cycle of three tracks, visiting each index once
        // and ending back at start.
        for (int i = 0; i < 3; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertEquals(start, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        int second = playlist.getCurrentIndex();
        // previous walks the shuffled order backwards, so it returns to start, and next then gives
        // the same second track again.
        playlist.previous();
        assertEquals(start, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(second, playlist.getCurrentIndex());
    }

    @Test
    public void isSameByIdButSameOrderOnlyWithTheSamePlayOrder() {
        Playlist playlist = fixedList();
        Playlist rebuilt = fixedList();
        assertTrue(playlist.isSame(rebuilt));
        assertTrue(playlist.hasSameOrder(rebuilt));
        assertFalse(playlist.isSame(null));
        // Shuffling repeats until the order differs from the original, for at most 20 tries, since
        // with three tracks a shuffle can land on the same order.
        for (int i = 0; i < 20 && playlist.hasSameOrder(rebuilt); i++) {
            rebuilt.shuffle();
        }
        assertTrue(playlist.isSame(rebuilt));
        assertFalse(playlist.hasSameOrder(rebuilt));

        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(context);
        other.path = "Audio591616/playlist_1030964_879380_591616";
        // An expander under Audio591616's path builds a playlist that isSame rejects.
        assertFalse(playlist.isSame(other.build()));
    }

    @Test
    public void onlyAPlaylistEntryMakesAListExpandable() {
        // Audio591612's track types include a playlist entry, while Audio591615's three types do
        // not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio591612_track_types, R.array.Audio591612_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio591615_track_types, R.array.Audio591615_track_files));
    }

    @Test
    public void saveAndLoadKeepTheListAndItsModes() throws Exception {
        Playlist playlist = fixedList();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.sequenceMode = Playlist.SequenceMode.SHUFFLE;
        playlist.shuffle();
        // Index 1 is set after the shuffle, so the saved state has both a non-default order and a
        // non-default position.
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(context, "Audio591615_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio591615_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        // The loader's timestamp is the saved file's modification time.
        assertEquals(context.getFileStreamPath("Audio591615_playlist.json").lastModified(), loader.timestamp);
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(playlist.folder, loaded.folder);
        for (int i = 0; i < 3; i++) {
            // Items are compared position by position with AudioItem.areSame.
            assertTrue(AudioItem.areSame(playlist.getItem(i), loaded.getItem(i)));
        }
    }

    @Test
    public void loadReportsAMissingFileAndContentThatIsNoPlaylist() throws Exception {
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            // This line is reached only if load returned normally for a file that does not exist.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // The managers report NOT_FOUND for it.
        }
        // A file that exists but holds no JSON does not throw; the loader records the failure
        // instead.
        context.openFileOutput("broken.json", 0).write("not json".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void anExpansionThatCannotReadItsPlaylistFails() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        // A single playlist-type entry whose playlist cannot be fetched makes the expansion fail,
        // and build then returns null.
        expander.expand(new String[]{"http://127.0.0.1:1/none.m3u"}, new String[]{"t"}, new String[]{"d"},
                new String[]{"playlist"});
        assertNull(expander.build());
    }
}
