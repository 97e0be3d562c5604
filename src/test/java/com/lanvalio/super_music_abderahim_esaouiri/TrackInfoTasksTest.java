/*
 * Tests three background tasks against TestServer and Robolectric's metadata retriever shadow.
 * MetadataFetchTask fetches the live stream's status page. Its listener records, in call order,
 * either the parsed StreamMetadata or an error code with the uri. finish waits for each task and
 * then idles the main looper, so the result is delivered before the assertions run.
 * AssetMetadataTask and FileMetadataTask read the tags registered with the shadow for an asset
 * descriptor or a uri, and pass a TrackInfo, or null when there are no tags, to a callback.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String STREAM = TestServer.BASE + "live";
    /**
     * StreamMetadata results are stored as they are and errors as "code uri" strings, so one list
     * can check the whole sequence of calls.
     */
    private final List<Object> calls = new ArrayList<>();
    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onMetadataLoaded(StreamMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onMetadataError(String html, int errorCode) {
            calls.add(errorCode + " " + html);
        }
    };

    /** Waits for the background work, then runs the delivery posted to the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work is done; the 20 second limit makes a hung request
        // fail the test instead of stalling it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsedIntoStreamMetadata() throws Exception {
        try (TestServer server = new TestServer()) {
            // The title after the six numbers has commas of its own, so only the first six fields
            // may be split off as numbers.
            server.statusPage = "<html><body>12,1,30,100,20,128,Night Songs, Vol. 2</body></html>";
            finish(new MetadataFetchTask(listener).execute(STREAM));
        }
        assertEquals(1, calls.size());
        StreamMetadata metadata = (StreamMetadata) calls.get(0);
        // The six numbers map in order to current listeners, status, peak, max, unique listeners
        // and bitrate.
        assertEquals(Arrays.asList(12, 1, 30, 100, 20, 128), Arrays.asList(metadata.currentListeners,
                metadata.streamStatus, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
                metadata.bitrate));
        assertEquals("Night Songs, Vol. 2", metadata.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeWithTheUriThenEmptyMetadata() throws Exception {
        try (TestServer server = new TestServer()) {
            server.statusCode = 404;
            finish(new MetadataFetchTask(listener).execute(STREAM));
            server.statusCode = 200;
            server.statusPage = "<html><body>Welcome to the radio</body></html>";
            finish(new MetadataFetchTask(listener).execute(STREAM));
        }
        // With the server gone, nothing answers.
        finish(new MetadataFetchTask(listener).execute(STREAM));
        StreamMetadata empty = StreamMetadata.empty();
        // Each failure gives an error call followed by empty metadata: -1 for the 404, -3 for a
        // page without the numbers, and -2 when no server answers.
        assertEquals(Arrays.asList("-1 " + STREAM, empty, "-3 " + STREAM, empty, "-2 " + STREAM, empty), calls);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        try (TestServer server = new TestServer()) {
            server.statusCode = 500;
            MetadataFetchTask task = new MetadataFetchTask(listener);
            // The task is cancelled after its background work has finished but before the main
            // looper runs its delivery, so idling must deliver neither the error nor the metadata.
            task.execute(STREAM).get(20, TimeUnit.SECONDS);
            task.cancel(true);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(calls.isEmpty());
    }

    @Test
    public void tagsAreReadFromAnAssetAndFromAUri() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio591612/playlist_1030964_879380_591612/morning.wav");
        // The shadow finds metadata by data source, so the asset is registered with the same
        // descriptor, offset and length the task reads from.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ARTIST, "Larks");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_YEAR, "2019");
        String web = TestServer.BASE + "Audio591612/evening.wav";
        // Only an artist is registered for the web file, so its title is expected to be null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(web), METADATA_KEY_ARTIST, "Owls");

        List<TrackInfo> infos = new ArrayList<>();
        finish(new AssetMetadataTask(infos::add).execute(asset));
        finish(new FileMetadataTask(infos::add).execute(web));
        // A path with no registered metadata at all.
        finish(new FileMetadataTask(infos::add).execute("/sdcard/Music/untagged.wav"));

        TrackInfo tags = infos.get(0);
        assertEquals(Arrays.asList("Morning", "Larks", "Dawn", "2019"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        // The asset task is expected to close the descriptor it was given.
        assertFalse(asset.getFileDescriptor().valid());
        assertEquals("Owls", infos.get(1).artist);
        assertNull(infos.get(1).title);
        // A source without any tag gives null.
        assertNull(infos.get(2));
        // One result per task, in the order the tasks ran.
        assertEquals(3, infos.size());
    }
}
