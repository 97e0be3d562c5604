/*
 * Keeps the download cache's state per track URI (cached flag, file name, download state and
 * progress) and persists it. Readers go through getItem, which never adds an entry, while every
 * setter goes through entry, which creates one on first write. writeTo and readFrom round-trip the
 * entries through one UTF-8 JSON object, which the loader, saver and updater services call off the
 * main thread. cachedCopy is how playback finds a local file, and it returns one only when it
 * exists on disk.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by track URI. Downloads go to one cache folder, which the cache
 * service sets when it is created; an entry keeps only its file's name there. The map is read and
 * written on worker threads too, so its table is concurrent. It is saved as one JSON object keyed
 * by URI.
 */
public class AudioCacheMap {
    /**
     * Callback with the URI, the file's path and whether that file's deletion succeeded.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** The shared placeholder of an empty cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder downloads go to. */
    static String cacheDir = "";

    public DeleteListener deleteListener;
    /**
     * Told of every setStatus; when null, no one is told.
     */
    public AudioCacheListener.StatusListener statusListener;
    /**
     * ConcurrentHashMap rejects null keys and values, so the setters must be given a non-null URI.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of the URI, or an empty one that isn't in the map.
     */
    public CacheItem getItem(String uri) {
        // A null uri is answered here and never reaches the table, which would throw on a null
        // key.
        CacheItem item = uri != null ? items.get(uri) : null;
        // The fallback is not put into the table, so a lookup never adds a URI.
        return item != null ? item : CacheItem.empty();
    }

    /** The entry of the URI, added when there is none. */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        // Unlike getItem, this adds the URI, so any setter makes it count as available.
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    public boolean isAvailable(String uri) {
        // True for any entry, even one that is still downloading or was never cached.
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /**
     * The path of the URI's file in the cache folder, or "" when it has none.
     */
    public String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        // For example, a fileName of 1a2b_song.mp3 gives the cache folder's path joined with
        // 1a2b_song.mp3.
        return fileName.isEmpty() ? "" : new File(cacheDir, fileName).getPath();
    }

    /**
     * The downloaded copy of a track in the index map that every screen selects in the cache
     * service, or null when there is none.
     */
    static File cachedCopy(String uri) {
        // Always the map registered as audio_cache.dat, whatever map the calling screen uses; null
        // until one is registered under that name.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        File file = cache != null && cache.isCached(uri) ? new File(cache.getFilePath(uri)) : null;
        // An entry marked cached whose file is gone gives null, so AudioService plays a non-asset
        // track over the network instead.
        return file != null && file.exists() ? file : null;
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setCached(String uri, boolean cached) {
        entry(uri).cached = cached;
    }

    /**
     * Sets the state and tells the status listener, which counts it as a change to save.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        // The entry is written before the listener runs, so a listener that saves the map writes
        // the new state.
        entry(uri).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * A path in the cache folder that is the URI's alone: its hash, then its last path segment
     * (which keeps the file's extension).
     */
    public String createDownloadPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    public void setDownloadPath(String uri, String path) {
        // Only the name is kept; getFilePath joins it to cacheDir again on each lookup.
        entry(uri).fileName = new File(path).getName();
    }

    /**
     * Takes the other map's entries; where both have a URI, the other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps, and neither listener hears of the merged
        // entries.
        items.putAll(other.items);
    }

    /**
     * Writes the entries to the file; false when that fails.
     */
    boolean writeTo(File file) {
        try {
            // Each URI maps to an object of cached, fileName, state and progress; state is stored
            // by enum name so that readFrom can turn it back with valueOf.
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("progress", item.progress));
            }
            // The file is replaced whole, not appended to.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            // A failure returns false instead of throwing; the saver reports false as ERROR.
            return false;
        }
    }

    /**
     * A map of the entries writeTo wrote to the file, with no listeners.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The file's length sizes the buffer, and readFully throws EOFException, an IOException,
        // if fewer bytes arrive.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // A missing key or a field of the wrong type makes these getters throw JSONException,
            // so one bad entry fails the whole read.
            JSONObject entry = json.getJSONObject(uri);
            // The fields are set directly on the new entry, so no status listener is told.
            CacheItem item = map.entry(uri);
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
            // valueOf throws IllegalArgumentException for a name with no matching constant.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
