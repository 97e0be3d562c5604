/*
 * Exercises AudioCacheService together with its helper services. Each helper's intent is taken
 * from the application's started-service queue and handed to the helper instance by hand, while a
 * local receiver collects error messages. The tests cover downloading into the cache folder,
 * saving and reloading the map, playing a cached copy, cancelling, deleting and rejecting bad
 * downloads. The map table is static, so every test clears its entry afterwards.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The cache service with its downloader, loader and saver, which the test starts in its place
 * (under Robolectric services don't start each other), against the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URI = TestServer.BASE + "Audio591615/evening.wav";
    /**
     * The map's index file name, which is also the key under which the static table holds this
     * test's map.
     */
    private static final String INDEX = "audio_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> errors = new ArrayList<>();
    private TestServer server;
    private AudioCacheService cache;
    private FileDownloader downloader;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // As a screen does once it is bound.
        cache.setCacheFile(INDEX);
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        IntentFilter filter = new IntentFilter(AudioCacheService.AUDIO_BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error text from each AUDIO_BROADCAST_ERROR, in arrival order; errors.get(0) is
                // the first failure.
                errors.add(intent.getStringExtra(AudioService.EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
        // The table of maps is static: other tests play without a cache.
        AudioCacheService.putMap(INDEX, null);
    }

    /** The next service intent started for the class; others are passed over. */
    private Intent next(Class<?> service) {
        Intent intent;
        do {
            // Pops the queue; when the queue runs out, intent is null and getComponent throws,
            // which fails the test.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, each letting the downloader's thread progress and then
        // running what it posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still doesn't hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private void download(String uri, boolean overwrite, PendingIntent play) {
        // The third argument says whether to play after downloading; it is true exactly when a
        // play intent is given.
        cache.download(uri, overwrite, play != null, play);
        // The started intent is delivered to the downloader by hand, with start id 1.
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);
    }

    private CacheItem.CacheState state(String uri) {
        return cache.getCacheItem(uri).state;
    }

    @Test
    public void aDownloadReachesTheCacheFolderAndTheMapIsSavedAndLoaded() throws Exception {
        download(URI, false, null);
        await(() -> cache.isCached(URI));
        File file = new File(cache.getCacheFilePath(cache.getCacheItem(URI).fileName));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        // The copy must be 4044 bytes, the full served file.
        assertEquals(4044, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(URI));

        // The finished download saved the map; read back, it has the entry.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next(AudioCacheSaver.class));
        // Clearing the entry makes the loader rebuild the map from disk, so the checks below test
        // the saved file.
        AudioCacheService.putMap(INDEX, null);
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(
                new Intent().putExtra(AudioCacheService.AUDIO_EXTRA_FILENAME, INDEX));
        AudioCacheMap loaded = AudioCacheService.getMap(INDEX);
        assertTrue(loaded.isCached(URI));
        assertEquals(file.getPath(), loaded.getFilePath(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(URI));

        // Already in the cache: nothing is downloaded, so the service leaves the foreground again.
        assertTrue(cache.download(URI, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        // Every data source prepares with a 1000 ms duration after a 10 ms delay, so the player
        // can start on the cached file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.ownerClassName = MainActivity.class.getName();
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(expander.fromResources(app, R.array.Audio591615_track_files, R.array.Audio591615_track_titles,
                R.array.Audio591615_track_descriptions, R.array.Audio591615_track_types).build());
        // The play action for track index 1, wrapped in the PendingIntent the cache fires once the
        // download ends.
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA + "TRACK_INDEX", 1);

        download(URI, false, PendingIntent.getService(app, 1, play, 0));
        await(() -> cache.isCached(URI));
        player.onStartCommand(next(AudioService.class), 0, 1);
        // 100 ms covers the 10 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(player.isPlaying());
        // Playing but not streaming shows that the cached file was used rather than the web
        // address.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        // The gate holds back the server's answer, so the cancel arrives while the download is
        // still open.
        server.gate = new CountDownLatch(1);
        download(URI, false, null);
        cache.cancelDownload(URI);
        // Start id 2 delivers the cancel intent to the downloader before the gate opens.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        server.gate.countDown();
        await(() -> state(URI) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(URI));
        // No partial file is left at the cache path.
        assertFalse(new File(cache.getCachePath(URI)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsItsEntry() throws Exception {
        download(URI, false, null);
        await(() -> cache.isCached(URI));
        String path = cache.getCachePath(URI);
        assertTrue(cache.deleteCachedFile(URI));
        await(() -> !cache.isCached(URI));
        assertFalse(new File(path).exists());
        // After deletion the entry stays in the map, reset to READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, state(URI));

        // A delete still running when the service goes updates the map it leaves behind.
        download(URI, false, null);
        await(() -> cache.isCached(URI));
        List<Runnable> deletes = new ArrayList<>();
        // Queues AsyncTasks instead of running them, so the delete can be run after onDestroy.
        ShadowPausedAsyncTask.overrideExecutor(deletes::add);
        assertTrue(cache.deleteCachedFile(URI));
        cache.onDestroy();
        deletes.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // getMap reads the static table, which outlives the destroyed service.
        assertFalse(AudioCacheService.getMap(INDEX).isCached(URI));
    }

    @Test
    public void aWebPageOrAnExistingFileFailsTheDownload() throws Exception {
        String page = TestServer.BASE + "7.html";
        download(page, false, null);
        await(() -> state(page) == CacheItem.CacheState.ERROR);
        // An HTML answer is refused by its content type and leaves no file behind.
        assertEquals("Unacceptable type: text/html", errors.get(0));
        assertFalse(new File(cache.getCachePath(page)).exists());

        // The downloader keeps a downloaded file even when the cache asks to download it again.
        download(URI, false, null);
        await(() -> cache.isCached(URI));
        download(URI, true, null);
        await(() -> state(URI) == CacheItem.CacheState.ERROR);
        // The length is unchanged, so the second download wrote nothing over the first copy.
        assertEquals(4044, new File(cache.getCachePath(URI)).length());
    }
}
