/*
 * Opens a MediaMetadataRetriever on the worker thread, chooses the network or the local
 * setDataSource by the URI's scheme, converts the tags through TrackInfo.from, and releases the
 * retriever in the finally block.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a web track (http or https URI) or of a file (path), and hands them to the
 * callback on the main thread (null when none could be read).
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The overload with a header map is the one that accepts network URIs; the map is
                // empty, so no extra headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more can be freed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
