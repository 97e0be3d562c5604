/*
 * Bundles the title, artist, album and year tags that a MediaMetadataRetriever extracts.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track's file. A tag the file lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the four tags from the source the retriever was given. Returns null when the source
     * has none of them.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // Each extractMetadata call gives null for a missing tag, so a file that has only a year
        // still yields an object with three null fields.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null here lets callers tell a file with no tags at all from one with only some
        // of them.
        if ((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null)) {
            return null;
        }
        return info;
    }
}
