/*
 * Runs MediaMetadataRetriever on a background thread over the part of the packaged file that the
 * descriptor covers, and turns the tags into a TrackInfo through TrackInfo.from.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset through the descriptor the screen opened, and hands them to
 * the callback on the main thread (null when none could be read). The task closes the descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into the packaged
            // file, not at a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return TrackInfo.from(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
