/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file into a Playlist. An
 * expand builds a new Playlist from four string-array resources, using the modes of the current
 * playlist. A save writes a playlist back to a file. Loads and expands store their result in the
 * static currentPlaylist, which expand and save then read, so a successful load has to come first.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, and a CANCEL
 * intent is handled on the main thread in onStartCommand.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it queues start intents and hands them to onHandleIntent one by one on a
 * single background thread, then stops itself when the queue is empty.
 */
public class Audio591615_PlaylistManager extends IntentService {

    public Audio591615_PlaylistManager() {
        super("Audio591615_PlaylistManager");
    }

    /**
     * Actions ending in action are requests this service handles; those ending in broadcast are
     * sent back to local receivers with CATEGORY_DEFAULT.
     */
    private static final String ACTION_LOAD = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_CANCEL = "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a different prefix from the action strings and from getPrefix, so receivers
     * must match these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero disables the age check in loadPlaylist, which applies a limit only when timeout > 0, so
     * intents built by createLoadIntent accept a file of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 0;

    /**
     * The max-age extra is always set here, so the one-day fallback in onHandleIntent applies only
     * to load intents built by other means.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591615_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        return intent;
    }

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it to report why a request failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @param filename the playlist file name
     * @param timeout how old is too old
     * @return the loaded playlist or null if playlist is too old or an error occurs
     */
    private Playlist loadPlaylist(final String filename, final long timeout) {
        // Stays null on every path except a fresh, successful load, and onHandleIntent treats null
        // as "not loaded".
        Playlist playlist = null;

        // Stored in the shared volatile field, not a local, so onStartCommand and onDestroy on the
        // main thread can cancel this load while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Taken before the file is read, so the time spent loading does not count toward the
            // playlist's age.
            final long NOW = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled load returns null here without setting a status of its own; a failed
            // one sets ERROR_LOADING.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // Example: with a one-day limit of 86,400,000 ms and a file stamped two days earlier,
            // AGE is 172,800,000, which exceeds the limit, so the status becomes STALE. A
            // timestamp later than NOW gives a negative AGE and is also treated as stale.
            final long AGE = NOW - loader.timestamp;
            if (timeout > 0 && (AGE < 0 || AGE > timeout)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only a fresh playlist reaches this point; it is passed on to AudioService before
            // onHandleIntent broadcasts it.
            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns the status of the playlist manager
     * @param context context
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Reads the value setStatus persisted, so any component with a context can see the
        // service's progress even when no instance is running. It falls back to UNKNOWN when
        // nothing has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(
                "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            final String NAME = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact constant name; a stored string that matches no PlaylistStatus
            // throws IllegalArgumentException.
            result = PlaylistStatus.valueOf(NAME);
        }

        return result;
    }

    /**
     * Matches the SharedPreferences file name used by getStatus and setStatus, plus a trailing
     * dot.
     */
    public static String getPrefix() {
        return "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared across every instance and caller: LOAD and EXPAND replace it, while EXPAND and SAVE
     * read it.
     */
    static private Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * These checks read the persisted status and do not touch the service instance, so a status
     * left as LOADING, for example, still reads as busy after the service ends.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus STATUS = getStatus(context);
        return (STATUS == PlaylistStatus.LOADING ||
                STATUS == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus STATUS = getStatus(context);
        return (STATUS == PlaylistStatus.SAVING ||
                STATUS == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These are written on the worker thread and read on the main thread by onStartCommand and
     * onDestroy, and volatile makes each write visible across the two.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * @param p the expanded playlist to save
     * @param filename the path of the file to write
     */
    private void savePlaylist(final Playlist p, final String filename) {

        // Null and empty filenames both skip the write and fall through to ERROR_SAVING with an
        // error broadcast.
        final boolean VALID =
                p != null &&
                        filename != null &&
                        !"".equals(filename);

        if (VALID) {
            setStatus(PlaylistStatus.SAVING);

            // Reuses the shared loader field for writing, which is why onDestroy leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                // On success it returns right after the SAVED broadcast; only a rejected argument
                // or an IOException reaches the error lines below.
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, so a broadcast sent right after carries the new status
     * even if the preferences write is skipped.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = getSharedPreferences(
                "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager", Context.MODE_PRIVATE);

        if (sp == null)
            return;

        final SharedPreferences.Editor e = sp.edit();

        if (e != null) {
            e.putString("STATUS", status.name());
            // commit writes synchronously, so a getStatus call made after this returns sees the
            // new value.
            e.commit();
        }
    }

    private void broadcastError(final String filename, final String playlistID) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name, so receivers can tell a cancel, a stale file or a failed
        // write apart in one ERROR action.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any intent is handled, so every broadcast call
        // below has a manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // Cancels only work that is still running or queued, and skips the loader during a save so
        // the write is not flagged cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_LOAD.equals(ACTION)) {

                // The status is set before the filename is checked, so callers polling
                // isLoadingOrExpanding see LOADING right away.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always supplies
                // 0 instead.
                final long timeout =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist P = loadPlaylist(filename, timeout);
                    // Cancellation is checked before the result, because a cancelled load also
                    // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled ||
                            loader != null && loader.isCancelled() ||
                            expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (P == null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        if (P != null) {
                            final Intent I = new Intent();
                            I.setAction(ACTION_PLAYLIST_LOADED);
                            I.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that reacts by sending EXPAND or SAVE finds it in place.
                            currentPlaylist = P;
                            I.putExtra(EXTRA_FILENAME, filename);
                            I.putExtra(EXTRA_PLAYLIST_ID, P.id);
                            broadcastManager.sendBroadcast(I);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(ACTION)) {

                // With no current playlist, expansion skips straight to ERROR_EXPANDING and
                // broadcasts a null playlist ID.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist P = getCurrentPlaylist();

                Playlist expanded = null;
                String playlistID = null;

                if (P != null) {

                    playlistID = P.id;

                    // Absent resource IDs default to 0 and go unchecked into getStringArray.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename yields null, which passes the empty-string test;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                                    !"".equals(filename);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, P.id);
                        return;
                    }
                    else if (P != null) {
                        final Resources r = getResources();
                        if (r != null) {

                            // Built from the current playlist's ID and folder, then given its
                            // expand, sequence, repeat and owner settings, so the result keeps the
                            // source playlist's behaviour.
                            expander = new Playlist.PlaylistExpander(P.id, P.folder);
                            if (expander != null) {
                                final String[] FILES = r.getStringArray(filesResID);
                                final String[] TITLES = r.getStringArray(titlesResID);
                                final String[] DESCRIPTIONS = r.getStringArray(descriptionsResID);
                                final String[] TRACK_TYPES = r.getStringArray(trackTypesResID);

                                expander.expandMode = P.expandMode;
                                expander.sequenceMode = P.sequenceMode;
                                expander.repeatMode = P.repeatMode;
                                expander.ownerClassName = P.ownerClassName;

                                expanded = expander.expand(
                                        FILES,
                                        TITLES,
                                        DESCRIPTIONS,
                                        TRACK_TYPES).build();
                            }
                        }
                    }

                    // Checked after expand returns so that a cancel arriving mid-expansion is
                    // reported as CANCELLED_EXPANDING, not as an expanded playlist or a generic
                    // error.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            final Intent I = new Intent();
                            I.setAction(ACTION_PLAYLIST_EXPANDED);
                            I.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // intent writes the expanded version.
                            currentPlaylist = expanded;
                            I.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(I);
                        }

                        // Saving runs on this same worker thread before the next queued intent,
                        // and sets status to SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                            return;
                        }

                        return;

                    }
                }

                // Reached when there is no current playlist, no resources, or expand yields null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);

            } else if (ACTION_SAVE.equals(ACTION)) {

                // Set here and again inside savePlaylist when the arguments are valid; invalid
                // ones end in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);

            } else if (ACTION_CANCEL.equals(ACTION)) {

                // Cancelling is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startID) {

        // Runs on the main thread as soon as the intent arrives, while onHandleIntent may be
        // blocked in a load or expansion on the worker thread, which is why cancelling is done
        // here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Ends the service once the current intent finishes; onDestroy then cancels any loader
            // or expander still pending.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores that
        // action when it reaches it.
        return super.onStartCommand(intent, flags, startID);
    }
}
