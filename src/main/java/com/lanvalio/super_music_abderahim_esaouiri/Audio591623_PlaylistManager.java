package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvalio.super_music_abderahim_esaouiri.Playlist.PlaylistExpander;
import com.lanvalio.super_music_abderahim_esaouiri.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to help manage a playlist.
 */
public class Audio591623_PlaylistManager extends IntentService {
    
    private static final String PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager";
    private static final String ACTIONS = PREFIX + ".action";
    
    /**
     * Every action and broadcast string starts with this prefix. The extra keys use a different
     * prefix and do not.
     */
    public static String getActionPrefix() { return PREFIX + "."; }
    private static final String ACTION_LOAD = ACTIONS + ".LOAD";
    private static final String ACTION_EXPAND = ACTIONS+ ".EXPAND";
    private static final String ACTION_SAVE = ACTIONS + ".SAVE";
    private static final String ACTION_CANCEL = ACTIONS + ".CANCEL";

    private static final String BROADCASTS = PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCASTS + ".ERROR";
    
    private static final String EXTRAS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRAS + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRAS + ".STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRAS + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAS + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRAS + ".PLAYLIST_ID";

    private static final String SHARED_PREF = PREFIX;
    private static final String PREF_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int, so the product does not overflow
     * before it is widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;

    /** Each instance of this class is used for only one loading/saving task. */
    private volatile PlaylistLoader fileLoader;

    /** Each instance of this class is used for only one building/expanding task. */
    private volatile PlaylistExpander builder;

    private volatile boolean cancelled;

    /**
     * Static, so the playlist is shared by all instances and outlives a stopped service for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio591623_PlaylistManager() {
        super("Audio591623_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591623_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero loads the file regardless of its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
	 * Loads a Playlist from a local/internal file with the given name and
	 * returns it. If the file is too old, as determined by its last-modified
	 * time, the method returns null (with a status indicating stale data). If
	 * the file doesn't exist or fails to load, the method returns null (with
	 * an "error" status).
	 * 
	 * @param filename
	 *            The name of the file from which to load.
	 * @param maxAgeMillis
	 *            If positive and the file is older than this maximum "age", it
	 *            is considered stale, and null is returned.
	 * @return The Playlist loaded, or null if an error occurs.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new PlaylistLoader();
        if (fileLoader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A failed load sets ERROR_LOADING. A cancelled one sets no status here, so it
                // leaves whatever the caller set, which is LOADING for ACTION_LOAD.
                if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) return null;
                // currentTime is taken before load(), so the age is measured from the start of the
                // load. For example, with a one-day limit (86,400,000 ms), a file modified 25
                // hours earlier has an age of 90,000,000 ms and is stale.
                long age = currentTime - fileLoader.timestamp;
                // A maxAgeMillis of zero or less turns the check off. A negative age means
                // lastModified is in the future, which also counts as stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
	 * Gets the status of a playlist operation. Possible statuses are:
	 * <p>
	 * <code>UNKNOWN<br />
	 * LOADING<br />
	 * NOT_FOUND<br />
	 * ERROR_LOADING<br />
	 * CANCELLED_LOADING<br />
	 * FRESH<br />
	 * STALE<br />
	 * EXPANDING<br />
	 * ERROR_EXPANDING<br />
	 * CANCELLED_EXPANDING<br />
	 * EXPANDED<br />
	 * SAVING<br />
	 * ERROR_SAVING<br />
	 * SAVED<br />
	 * </code>
	 * 
	 * @return the current status
	 */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is read from shared preferences, not from the field, so it reflects the last
        // setStatus from any instance. A value left at LOADING or EXPANDING stays there until the
        // next setStatus.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String name = sharedPreferences.getString(PREF_STATUS, status.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
	 * Saves the given playlist to a file with the given name in the app's
	 * local/internal storage directory.
	 * 
	 * @param filename
	 *            The name of the file to which to save. Must not be null or
	 *            empty, or the save will fail.
	 */
    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is rejected before the status becomes SAVING, so the error broadcast
        // carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileLoader = new PlaylistLoader(playlist);
        if (fileLoader == null) return;
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
	 * Sets the status of a playlist operation.
	 * 
	 * @param status
	 *            The new status, also stored in the shared preferences.
	 */
    private void setStatus(PlaylistStatus status) {
        // Callers set the status before broadcasting, because broadcastError and the NOT_LOADED
        // intent read this field.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so getStatus called by a receiver of the
                // following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
	 * Broadcast a message containing the appropriate error status and whatever
	 * other information might be needed to troubleshoot the problem.
	 * 
	 * @param filename
	 *            Name of file associated with the error, or null.
	 * @param playlistId
	 *            ID of playlist associated with the error, or null.
	 */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
	 * Gets current Playlist.
	 * 
	 * @return either a Playlist object or null
	 */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * Returns true if the playlist is currently being expanded.
	 */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
	 * Do the heavy lifting in a background thread. The behavior depends on the
	 * contents of the <code>Intent</code>.
	 * 
	 * - If the <code>action</code> is <code>ACTION_LOAD</code>, the expected
	 * <code>extras</code> are:
	 * <ul>
	 * <li><code>EXTRA_FILENAME</code>: Name of file to read. REQUIRED.</li>
	 * <li><code>EXTRA_MAX_AGE_MILLISECS</code>: Maximum age of file, in
	 * milliseconds. OPTIONAL, default is 1 day. Set to zero to load data of any
	 * age.</li>
	 * </ul>
	 * <p>
	 * 
	 * - If the <code>action</code> is <code>ACTION_EXPAND</code>, the expected
	 * <code>extras</code> are:
	 * <ul>
	 * <li><code>EXTRA_FILES_RES_ID</code>: Resource ID of the string array of
	 * files used for expanding.</li>
	 * <li><code>EXTRA_TITLES_RES_ID</code>: Resource ID of the string array of
	 * titles used for expanding.</li>
	 * <li><code>EXTRA_DESCRIPTIONS_RES_ID</code>: Resource ID of the string
	 * array of descriptions used for expanding.</li>
	 * <li><code>EXTRA_TRACK_TYPES_RES_ID</code>: Resource ID of the string array
	 * of track types used for expanding.</li>
	 * <li><code>EXTRA_FILENAME</code>: Name of file to save. If empty, the
	 * playlist will not be saved. OPTIONAL.</li>
	 * <li><code>EXTRA_SAVE_AFTER_EXPANDING</code>: Whether to save expanded data
	 * after expansion is complete. OPTIONAL.</li>
	 * </ul>
	 * <p>
	 * 
	 * - <code>ACTION_SAVE</code> expects <code>extras</code>:
	 * <ul>
	 * <li><code>EXTRA_FILENAME</code>: Name of file to write. REQUIRED.</li>
	 * </ul>
	 * - <code>ACTION_CANCEL</code> does not need any <code>extras</code>.
	 * 
	 * <p>
	 * For each action, a number of broadcast notifications are sent with
	 * various <code>action</code>s and <code>extra<code>s as follows:
	 * 
	 * <code>BROADCAST_PLAYLIST_LOADED<br />
	 * BROADCAST_PLAYLIST_NOT_LOADED<br />
	 * BROADCAST_PLAYLIST_EXPANDED<br />
	 * BROADCAST_PLAYLIST_SAVED<br />
	 * BROADCAST_ERROR</code>
	 * <ul>
	 * <li>PLAYLIST_LOADED: Sent when playlist is successfully loaded. No extras
	 * except FILENAME and PLAYLIST_ID (but the Playlist is stored statically in
	 * this class.)</li>
	 * <li>PLAYLIST_NOT_LOADED: Sent when original playlist is not loaded. Extras
	 * are FILENAME and STATUS (which will indicate what happened).</li>
	 * <li>PLAYLIST_EXPANDED: Sent when playlist is successfully expanded. No
	 * extras except PLAYLIST_ID (but the expanded Playlist is stored statically
	 * in this class.)</li>
	 * <li>PLAYLIST_SAVED: Sent when playlist is successfully saved. No extras
	 * except FILENAME.</li>
	 * <li>BROADCAST_ERROR: Sent when some error occurs. Extras are STATUS and
	 * possibly FILENAME and/or PLAYLIST_ID.</li>
	 * </ul>
	 * <p>
	 * Each <code>Intent</code> passed to the service is processed fully before
	 * the next one can be started, so some intents may block on others. CANCEL
	 * intents are handled in onStartCommand(), so they take effect while the
	 * service is busy processing some other intent.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        // Load original playlist.
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so an invalid request still
            // moves through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist and stop here if it has been cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // builder keeps its value from an earlier EXPAND in this instance, so a builder
            // cancelled back then also ends this load as cancelled.
            if (cancelled
                    || (fileLoader != null && fileLoader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast is sent, so receivers can fetch
                    // it with getCurrentPlaylist.
                    setCurrentPlaylist(playlist);

                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcaster.sendBroadcast(localIntent);
                }

            } else {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(localIntent);
            }

        // Expand the groups of files and other metadata in original Playlist.
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            boolean saveAfterExpanding = false;
            String filename = "";

            // Breaking out of this block means there is no current playlist to expand. That case
            // falls through to the ERROR_EXPANDING broadcast below, which carries no filename or
            // id.
            expandCurrentPlaylist: {
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) break expandCurrentPlaylist;
                String oldPlaylistId = oldPlaylist.id;

                // A missing resource extra leaves the id at 0, and getStringArray(0) then throws
                // Resources.NotFoundException on the worker thread.
                int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A missing filename extra is null, and null passes this test. savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveExpanded = (!"".equals(filename) && saveAfterExpanding);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    newPlaylist = null;
                    return;

                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        builder = new PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);

                        if (builder != null) {
                            String[] fileList = res.getStringArray(fileListId);
                            String[] titleList = res.getStringArray(titleListId);
                            String[] descList = res.getStringArray(descListId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            builder.expandMode = oldPlaylist.expandMode;
                            builder.sequenceMode = oldPlaylist.sequenceMode;
                            builder.repeatMode = oldPlaylist.repeatMode;
                            builder.ownerClassName = oldPlaylist.ownerClassName;
                            newPlaylist = builder.expand(
                                    fileList,
                                    titleList,
                                    descList,
                                    trackTypes).build();
                        }
                    }
                }

                // Check if builder has been cancelled. (Remember that
				// newPlaylist might still be
				// valid if we finished building before the cancel signal was
				// received.)
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, before it replaces the current
                    // playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(newPlaylist);

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcaster.sendBroadcast(localIntent);
                    }

                    // Saving happens after the EXPANDED broadcast, so the persisted status moves
                    // on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveExpanded) {
                        savePlaylist(newPlaylist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);

        // Save the expanded playlist.
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist replaces SAVING with ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

        // Cancel the current operation.
        } else if (ACTION_CANCEL.equals(action)) {
            /*
			 * Nothing to do here; the cancellation is handled in
			 * onStartCommand().
			 */
        }
    }

    /**
	 * Cancel the current operation, if any. If the service is busy loading,
	 * expanding or saving a playlist, the fileLoader or builder will cancel it,
	 * and it will send a broadcast notifying that the operation completed with
	 * status code CANCELLED_LOADING or CANCELLED_EXPANDING, as appropriate.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, while onHandleIntent runs on the worker thread and handles
        // queued intents one at a time, so CANCEL is caught here to reach a running task. The
        // flags it sets are volatile for this reason.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing resets this flag, so once set, every later LOAD in this instance ends as
            // CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
