/*
 * Holds one playlist track's display fields, its uri and its TrackType, and carries them between
 * components as a Parcelable. For playback, a track's identity is areSame, which compares uri,
 * title and type but not description, album, artist or year. TrackType.fromString maps the
 * configured names and falls back to ASSET. isDownloadable decides what the cache may fetch.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset's uri is its file name under the playlist's folder; a web
 * file's and a live stream's uri is its URL.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of entry, named in a screen's *_track_types array by the lower-case constant name.
     * A playlist entry is an .m3u file that expansion turns into the tracks it lists.
     */
    public enum TrackType {
        ASSET, WEB, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named by a track-types entry; an unknown or missing name is an asset.
         */
        public static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // equalsIgnoreCase returns false for null, so a null name falls through to ASSET.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * uri and title are null, so areSame matches it only with itself or with an ASSET item whose
     * uri and title are also null.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    /**
     * album, artist and year are not in the constructor; they are set after creation and are
     * parcelled like the others.
     */
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    /**
     * The shared "no track" item; it matches no real track.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A web file, which the cache can download; a live stream never is.
     */
    public boolean isDownloadable() {
        // A WEB item whose uri isn't http or https is not downloadable.
        return trackType == TrackType.WEB && isWebUrl();
    }

    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    /**
     * The same track: same uri, title and type. False when either is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // TextUtils.equals treats two nulls as equal.
        return a != null && b != null && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title)
                && a.trackType == b.trackType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // CREATOR reads in exactly this order: title, description, uri, album, artist, year, then
        // type.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // trackType must be set here: calling name() on null throws NullPointerException.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type was written last, so it is passed as null here and filled after the other
            // strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // Only constant names are ever written, which valueOf reads back; any other string
            // would throw.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
