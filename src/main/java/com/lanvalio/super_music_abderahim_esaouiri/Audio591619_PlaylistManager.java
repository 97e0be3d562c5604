/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each step also records a status, both in a volatile field and in
 * private shared preferences, so other components can query it through the static helpers. The
 * last playlist that loaded or expanded successfully is kept in a static field shared by every
 * instance; EXPAND and SAVE act on that field, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is handled in onStartCommand on the main thread, because IntentService runs queued
 * intents one at a time and would reach a CANCEL only after the running work ends.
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

public class Audio591619_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. It is written only by a successful LOAD, a
     * successful EXPAND and setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand writes them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once a CANCEL sets this, it stays true for the life of this instance, so any later LOAD or
     * EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the same value setStatus writes to preferences; the error and not-loaded broadcasts
     * send its name in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio591619_PlaylistManager()
    {
        // IntentService uses this string as the name of its worker thread.
        super("Audio591619_PlaylistManager");
    }

    // METHODES POUR DEMARRER LE SERVICE ET GERER SON CYCLE DE VIE

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // Builds an explicit LOAD intent for this service, with the file to read and a zero max
        // age.
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.LOAD", null, context, Audio591619_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent
        // without this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled; every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && "com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which also cancels a loader or expander
            // that is still running or pending.
            stopSelf();
        }

        // The CANCEL intent is still passed to the superclass, so it is also queued and reaches
        // onHandleIntent, whose CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.LOAD".equals(action))
            {
                // Written before any work starts, so isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent; createLoadIntent
                // sends 0, which turns the age check off.
                final long maxAgeMillis =
                        intent.getLongExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and ends as ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename))
                {
                    // Returns null for a stale, missing, unreadable, failed or cancelled file. For
                    // all but the last, the status sent below is already set.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Si le chargement n'a pas été annulé, on signale le résultat par un message
                    // de broadcast, sinon, on envoie un message d'erreur de broadcast
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null ||
                            !playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, and before the
                                // broadcast is sent, so a receiver that calls getCurrentPlaylist
                                // sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME",
                                        filename);
                                // Only the id travels in the intent; the playlist object itself is
                                // reachable through getCurrentPlaylist.
                                broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else
                        {
                            // The STATUS extra lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else
                    {
                        // Cancellation overrides whatever loadPlaylist returned. The check
                        // includes any expander left over from an earlier EXPAND handled by this
                        // instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND works on the static currentPlaylist; when that is null it ends as
                // ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    Playlist playlist = null;
                    // Kept so the error broadcasts below can still name the playlist being
                    // expanded.
                    final String originalPlaylistID = originalPlaylist.id;
                    // These four extras must each name an existing string-array resource, because
                    // getStringArray throws Resources.NotFoundException otherwise, including for
                    // the default 0.
                    final int filesResourceID = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResourceID =
                            intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceID =
                            intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceID =
                            intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME");
                    // False when the flag is absent or the filename is empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterwards = !"".equals(filename) && intent.getBooleanExtra(
                            "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled)
                    {
                        final Resources r = this.getResources();
                        if (r != null)
                        {
                            // Stored in the field rather than only in a local, so a CANCEL
                            // arriving in onStartCommand can reach it during expand().
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                            if (playlistExpander != null)
                            {
                                final String[] files = r.getStringArray(filesResourceID);
                                final String[] titles = r.getStringArray(titlesResourceID);
                                final String[] descriptions = r.getStringArray(descriptionsResourceID);
                                final String[] trackTypes = r.getStringArray(trackTypesResourceID);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Copied so the expanded playlist keeps the original's modes and
                                // owner.
                                expander.expandMode = originalPlaylist.expandMode;
                                expander.sequenceMode = originalPlaylist.sequenceMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.ownerClassName = originalPlaylist.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    // Checked after expand() returns because a CANCEL may have arrived during it;
                    // a cancelled expander wins even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                        return;
                    } else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before it replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced only after AudioService has been given the expanded
                            // playlist, and before the broadcast, so receivers read the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast. savePlaylist sets SAVING and
                        // then SAVED or ERROR_SAVING, so a saved expansion ends with SAVED as the
                        // persisted status, not EXPANDED.
                        if (saveAfterwards)
                        {
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME");
                // Saves the static currentPlaylist; if none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.CANCEL".equals(action))
            {
                // L'annulation est traitée dans onStartCommand
            }
        }
    }

    // METHODES POUR AFFECTER LE STATUT SIMULTANEMENT DANS LE GESTIONNAIRE D ETAT ET DANS
    // LE FICHIER DES PREFERENCES PARTAGEES

    private void setStatus(final PlaylistStatus newStatus)
    {
        // The field serves this instance's broadcasts, and the preference serves components that
        // query status through getStatus without holding the service.
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(
                "com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the next step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and returns UNKNOWN when no status has ever been stored. valueOf
     * would throw for a name outside PlaylistStatus, but setStatus only ever stores enum names.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus returnedStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                "com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                String status =
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                returnedStatus = PlaylistStatus.valueOf(status);
            }
        }

        return returnedStatus;
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this reads the persisted status, so it works from
     * any component with a context and reflects the last status written, even after the service
     * has stopped.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        boolean result = false;

        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        boolean result = false;

        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        boolean result = false;

        final PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            result = true;

        return result;
    }

    // METHODES POUR AFFECTER LE DERNIER CHARGEMENT / EXPANSION EFFECTUE

    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        // Lets callers provide the playlist used by EXPAND and SAVE without a LOAD request.
        Audio591619_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // METHODES POUR LE CHARGEMENT,L'AJOUT ET LA SAUVEGARDE D UNE PLAYLIST

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        // A new loader is created for each load and stored in the field, so CANCEL and onDestroy
        // act on the current one.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load(), so time spent reading the file does not count
                // toward the playlist's age.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    final long timeDiff = currentTime - playlistLoader.timestamp;
                    // With maxAgeMillis one day, a timestamp two hours old gives timeDiff
                    // 7,200,000 and counts as FRESH, while one 25 hours old gives 90,000,000 and
                    // counts as STALE. A timestamp in the future gives a negative timeDiff and
                    // also counts as STALE, unless maxAgeMillis <= 0.
                    if (maxAgeMillis <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillis))
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread, before onHandleIntent
                        // replaces currentPlaylist and sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlistToSave, final String filename)
    {
        // A null playlist, or a null or empty filename, produces ERROR_SAVING and an error
        // broadcast without touching the loader.
        if (playlistToSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the playlistLoader field, and onDestroy leaves it
            // uncancelled while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends the current status field, so each caller runs setStatus first. Filename and playlist
     * id are added only when they are non-null, so receivers must allow for either one being
     * absent.
     */
    private void broadcastError(final String filename, final String playlistID)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            broadcastIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left uncancelled. Otherwise a loader that is
        // running or pending is flagged as cancelled. The expander is cancelled whatever the
        // status is.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isRunning() || playlistLoader.isPending())
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    public static String getActionPrefix()
    {
        // Shared by the action and broadcast strings in this class, but not by the extra keys,
        // which start with a different prefix.
        return "com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.";
    }
}
