/*
 * Holds one fixed reading of a live stream's listener figures, bitrate and song text, plus one
 * shared empty instance.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * The figures a live stream's status page (7.html) reports. The one instance that empty() returns
 * stands for "no figures" and is compared by reference.
 */
public class StreamMetadata {
    /**
     * All figures are 0 and the title is empty, so streamStatus reads as offline and getSongTitle
     * returns empty text rather than null.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 means the stream is offline; any other value means online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's fields. */
    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The station's current song text; never null, empty when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
