/*
 * Drives Audio591622's info dialog for a live stream against the test server. The status page is
 * switched between missing, present and refused, and each time the test reads back the figures
 * text the activity stores.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Where Audio591622 parts from the first screen: its stream listener (Audio591622LoadCallback) forgets a
 * status page that could not be reached, so it is asked for again, and remembers one the server
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio591622Test {
    @Test
    public void anUnreachableStatusPageIsAskedForAgainARefusedOneIsNot() throws Exception {
        // AsyncTasks now run at once on the calling thread, so only the main-looper callbacks are
        // left for idle() to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio591622 activity = Robolectric.buildActivity(Audio591622.class).create().get();
        AudioItem live = new AudioItem("Live Radio", "", TestServer.BASE + "live", AudioItem.TrackType.STREAM);
        try (TestServer server = new TestServer()) {
            String page = server.statusPage;
            // A page the server fails to build drops the connection: no answer
            server.statusPage = null;
            // With no answer the figures are empty, and the page is not remembered as failed.
            assertEquals("", streamFigures(activity, live));
            server.statusPage = page;
            // Once the page is back it is requested again, and figures appear.
            assertTrue(streamFigures(activity, live).length() > 0);
            server.statusCode = 404;
            assertEquals("", streamFigures(activity, live));
            server.statusCode = 200;
            // After the 404, a good page is not fetched again, because the refusal stays
            // remembered.
            assertEquals("", streamFigures(activity, live));
        }
    }

    /** Asks for the item's info as the context menu does and returns the stream figures shown. */
    private static String streamFigures(Audio591622 activity, AudioItem item) {
        activity.removeDialog(2);
        activity.pendingTrack = item;
        activity.showDialog(3);
        // Runs the posted callbacks so that infoShoutcast holds the result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.infoShoutcast;
    }
}
