/*
 * Holds an ordered list of AudioItem rows plus a current row index and a permutation used only
 * when shuffling, and moves through them according to the sequence and repeat modes.
 * PlaylistExpander builds instances from a screen's string arrays or by downloading .m3u files for
 * PLAYLIST entries, and PlaylistLoader writes an instance to a private JSON file and reads it
 * back, restoring the id, the modes, the current row and the shuffle order. Both helpers keep
 * their job flags in volatile fields so that another thread can poll them while the job runs.
 * Nothing in Playlist adds, removes or reorders rows after construction; only currentIndex and
 * order change.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, its play order (in list order or shuffled)
 * and its repeat mode. Its id stays the same through a build from resources, an expansion, a save
 * and a load, so isSame tells the same list apart from another one.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum SequenceMode {SEQUENTIAL, SHUFFLE}

    public enum ExpandMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    /**
     * Compared by isSame; with a null id, isSame is false even against this same object.
     */
    public String id;
    /** The asset folder that asset tracks' uris are relative to. */
    public String folder;
    /** The screen that built the list, which a notification reopens. */
    public String ownerClassName;
    public ExpandMode expandMode;
    public SequenceMode sequenceMode = SequenceMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a loaded list starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 for an empty list; setCurrentIndex stores any value unchecked, and an out-of-range value
     * makes getCurrentItem return null.
     */
    private int currentIndex;
    /** The shuffled play order: order[k] is the row played k-th. */
    private int[] order;

    /**
     * Keeps the given list rather than copying it, and starts order as the identity: for three
     * rows, order is {0, 1, 2}.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri matches the first row whose uri is
     * null.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the play order. Past the last one it wraps to the first when
     * repeating all tracks, and otherwise stays. Returns whether the current track changed.
     */
    public boolean next(AdvanceReason reason) {
        return step(1);
    }

    /**
     * Moves to the previous track in the play order, wrapping to the last only when repeating all.
     */
    public boolean previous() {
        return step(-1);
    }

    /**
     * Works on positions in the play order and maps them back to rows. Example with three rows,
     * SEQUENTIAL, current row 2: step(1) gives position 3, which is out of range, so it returns
     * false with OFF, while with ALL_TRACKS it wraps to position 0, row 0, and returns true.
     */
    private boolean step(int direction) {
        if (items.isEmpty()) {
            return false;
        }
        // In SEQUENTIAL mode the position is the row index itself, so order is ignored.
        int position = positionInOrder(currentIndex) + direction;
        if (position < 0 || position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = position < 0 ? order.length - 1 : 0;
        }
        // In SHUFFLE mode, with order {2, 0, 1} and current row 0: the position of row 0 is 1,
        // step(1) gives position 2, and the new row is order[2] = 1.
        int index = sequenceMode == SequenceMode.SHUFFLE ? order[position] : position;
        // A single-row list with ALL_TRACKS wraps back to the same row, so next() returns false
        // although a wrap took place.
        boolean changed = index != currentIndex;
        currentIndex = index;
        return changed;
    }

    /**
     * A linear search through order; returns -1 when the row does not appear there.
     */
    private int positionInOrder(int index) {
        if (sequenceMode != SequenceMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The rows keep their order and indices.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Uses Collections.shuffle's default random source, so each call gives an independent
        // permutation of all row indices.
        Collections.shuffle(shuffled);
        // order and items have the same length from construction on, so the permutation fills
        // order exactly.
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * The same logical list, by id, whatever its order or contents now.
     */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This list, or the same list with the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Two SEQUENTIAL lists with the same id whose orders are still the identity also count as
        // having the same order.
        return other == this || (isSame(other) && Arrays.equals(order, other.order));
    }

    /**
     * Whether the screen's list has an entry that expansion must turn into tracks, which decides
     * whether the screen loads and expands its list or builds it from its arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // One PLAYLIST entry anywhere in the track types is enough.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its list with the service's. A list's id is fixed when it
     * is built, so there is nothing to refresh.
     */
    public static void refreshIds() {
    }

    /**
     * Builds a playlist: from a screen's four parallel arrays as they are, or by expanding their
     * playlist entries into the tracks those list. Each instance does one job.
     */
    public static class PlaylistExpander {
        public String path;
        public ExpandMode expandMode;
        public SequenceMode sequenceMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending stays true until expand starts; the fields are volatile so that a thread polling
         * isRunning or isCancelled sees expand's updates.
         */
        private volatile boolean cancelled, running, pending = true, failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.path = folder;
        }

        /**
         * The four arrays are read at the same index, so titles, descriptions and types need at
         * least as many entries as files.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        /**
         * Adds each entry as a track, and for a playlist entry the tracks its .m3u lists. Stops
         * early when cancelled; a playlist that can't be read fails the whole expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // pending is cleared and running set before the loop, and running is reset in the
            // finally block even when a playlist read fails.
            pending = false;
            running = true;
            try {
                // Cancellation is checked before each entry; build() looks only at failed, so a
                // cancelled expansion still yields a list of the tracks added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // Every track read from the .m3u gets the playlist entry's description;
                        // the playlist entry's own title is not used.
                        readM3u(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failing playlist stay in items, but build() then returns
                // null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * An .m3u lists one uri a line, each after an optional "#EXTINF:seconds,title" line. A
         * URL of length -1 is a live stream, another URL a web file, anything else an asset.
         */
        private void readM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after ten seconds, so an unreachable playlist fails
            // the expansion instead of blocking it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line, title = null;
                boolean live = false;
                // Cancellation is also checked per line, so a long .m3u stops partway and keeps
                // the tracks read so far.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips the eight characters of "#EXTINF:". "#EXTINF:-1,Radio
                        // One" gives live = true and title "Radio One"; "#EXTINF:123" gives live =
                        // false and no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // A line without an http or https scheme is an ASSET regardless of its
                        // EXTINF length; an http(s) line is a STREAM only when its EXTINF length
                        // was -1.
                        AudioItem.TrackType type = !line.startsWith("http://") && !line.startsWith("https://")
                                ? AudioItem.TrackType.ASSET : live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.WEB;
                        items.add(new AudioItem(title != null ? title : line, description, line, type));
                        // Both are reset so a following uri without its own EXTINF line gets
                        // neither the previous title nor the live flag.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The list, or null when the expansion failed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The playlist gets a copy of items, so the expander's list and the playlist's rows
            // are separate.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // The id falls back to the folder path; an expander made with the Context constructor
            // and no path set produces a list with a null id.
            playlist.id = id != null ? id : path;
            playlist.folder = path;
            playlist.expandMode = expandMode;
            // Modes left null on the expander keep Playlist's defaults, SEQUENTIAL and OFF.
            if (sequenceMode != null) {
                playlist.sequenceMode = sequenceMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.ownerClassName = ownerClassName;
            // currentIndex stays 0, so playback starts on row 0 and next() moves to whichever row
            // follows it in the shuffled order.
            if (playlist.sequenceMode == SequenceMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /**
     * Saves a playlist as JSON to, and loads it from, a file in the app's files directory. Each
     * instance does one job.
     */
    public static class PlaylistLoader {
        public enum CancelMode {NONE, CANCELLED}

        /**
         * Volatile so that a cancel set on another thread is seen by load between buffer reads.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The loaded file's last-modified time, in ms since the epoch. */
        public long timestamp;
        /**
         * The playlist given for a save, or the one parsed by getPlaylist and kept for later
         * calls.
         */
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean running, pending = true, failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when it is absent. Content that is not a
         * playlist marks the load failed.
         */
        public void load(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A cancel stops the read and skips the JSON parse below, so the partial bytes
                    // are discarded and no playlist is set.
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // The timestamp is recorded even when the load was cancelled.
                timestamp = context.getFileStreamPath(filename).lastModified();
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // Parses at once so that failed is known when load returns; the result is kept
                    // in playlist for later getPlaylist calls.
                    getPlaylist(context);
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * The playlist that was loaded, or null when the load failed.
         */
        public Playlist getPlaylist(Context context) {
            // Parses once; after a successful parse later calls return the kept instance, while
            // after a failure playlist stays null and each call parses json again.
            if (playlist == null && json != null) {
                try {
                    JSONArray array = json.getJSONArray("items");
                    List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        // Optional fields default to null when absent, but uri and trackType are
                        // required: a missing one throws JSONException and an unknown trackType
                        // name throws IllegalArgumentException, both of which mark the load
                        // failed.
                        AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                                o.getString("uri"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                        item.album = o.optString("album", null);
                        item.artist = o.optString("artist", null);
                        item.year = o.optString("year", null);
                        items.add(item);
                    }
                    Playlist loaded = new Playlist(items);
                    loaded.id = json.getString("id");
                    loaded.folder = json.optString("folder", null);
                    loaded.ownerClassName = json.optString("ownerClassName", null);
                    // The key is absent when the list was saved with a null expandMode, because
                    // put with null removes it.
                    loaded.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                    loaded.sequenceMode = SequenceMode.valueOf(json.getString("sequenceMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    loaded.currentIndex = json.getInt("currentIndex");
                    JSONArray order = json.getJSONArray("order");
                    // Copies as many entries as both lengths allow: a saved order of five for a
                    // list of four rows keeps the first four, while a shorter saved order leaves
                    // the remaining positions at their identity values.
                    for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                    playlist = loaded;
                } catch (JSONException | IllegalArgumentException e) {
                    failed = true;
                }
            }
            return playlist;
        }

        /**
         * Needs the constructor that takes a playlist; it reads the playlist's private fields
         * directly.
         */
        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("ownerClassName", playlist.ownerClassName);
                // JSONObject.put with a null value removes the key, so null fields such as folder,
                // album or a null expandMode are left out of the file and read back as null.
                o.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                o.put("sequenceMode", playlist.sequenceMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                o.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("trackType", item.trackType.name()).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year));
                }
                o.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name, and the file is readable
                // only by this app.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wraps JSONException so that callers handle a single exception type for a save.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
