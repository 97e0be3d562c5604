/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load, expand and save record each stage as a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static query
 * helpers can report progress without a service instance. A static currentPlaylist links the
 * actions: a successful load or expand stores its result there, expand builds on it, and save
 * writes it out. Cancel requests are acted on in onStartCommand on the main thread, which sets a
 * flag and cancels the running loader or expander.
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

public class Audio591620_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onHandleIntent and onStartCommand; only LOAD is built in this class, by
	 * loadIntent.
	 */
	private static final String ACTION_LOAD = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions; each carries CATEGORY_DEFAULT and some of the extras below, and
	 * ERROR always carries EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Reply extras: the playlist id goes on LOADED, EXPANDED and ERROR (when known), the status
	 * name on NOT_LOADED and ERROR.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS";

	// NB: These have to be volatile because they are accessed in onDestroy() from the main thread but
	//  used in onHandleIntent() and its subroutines on a worker thread
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted STATUS preference for this instance; broadcastError and onDestroy read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread when a CANCEL arrives; the LOAD and EXPAND paths
	 * check it on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every reply goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Process-wide playlist shared across service instances: a successful load or expand replaces
	 * it before broadcasting, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a readable saved playlist is accepted whatever its timestamp.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591620_PlaylistManager.class);
		intent.putExtra(Audio591620_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio591620_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* Only for use within the same process */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio591620_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Shared start of the action and broadcast names; the extra keys use a shorter prefix without
	 * the Audio591620 segment and do not match it.
	 */
	public static String getPrefix() {
		return "com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager.";
	}

	/**
	 * Reads the status last committed by setStatus, defaulting to UNKNOWN when none is stored; it
	 * needs no running service.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf requires the stored string to be a PlaylistStatus name, which setStatus writes
		// via name().
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Updates both the field and the preference; commit() writes synchronously on the worker
	 * thread, so the new status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.Audio591620.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Derived from the persisted status, so these checks reflect the last committed stage even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio591620_PlaylistManager() {
		super("Audio591620_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the writer created by savePlaylist, so it is not marked
		// cancelled; any other running or pending loader is.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending()))
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING; when null, the error
				// broadcast carries no filename extra.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading so any cancellation, by flag, loader or expander,
				// overrides whatever status loadPlaylist left, including FRESH.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null) {
					if(playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers can fetch it with
						// getCurrentPlaylist; only the id travels in the intent.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist left by an earlier load or expand; without one
				// it fails with ERROR_EXPANDING.
				final Playlist basePlaylist = currentPlaylist;
				if(basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				Resources resources = null;
				Playlist expandedPlaylist = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a non-empty filename; a null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean expandAndSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A CANCEL that arrived before this point stops the request before any resources
				// are read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else {
					resources = getResources();
				}

				if(resources != null) {
					// The expander takes the id and folder, then the expand, sequence and repeat
					// modes and owner class, from the base playlist, so the result keeps its
					// settings.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);

					if(expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.expandMode = basePlaylist.expandMode;
						expander.sequenceMode = basePlaylist.sequenceMode;
						expander.repeatMode = basePlaylist.repeatMode;
						expander.ownerClassName = basePlaylist.ownerClassName;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				
				// Checked after expand so a cancel from onStartCommand during expansion wins over
				// the built result.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist, not the base one.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}

					// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// with its own broadcast.
					if(expandAndSave)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds at this moment; a null playlist or empty
				// filename gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect at once on
		// a request already running on the worker thread; the CANCEL intent still reaches
		// onHandleIntent, where it does nothing.
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if(loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if(expander != null)
					expander.cancel();
				// Ends the service; onDestroy then repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the saved playlist only when the load succeeded, was not cancelled and, for a
	 * positive maxAgeMillisecs, has a timestamp neither in the future nor older than that age;
	 * otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if(loader != null) {
			try {
				// Taken before reading, so time spent in load is not counted toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null with status still LOADING; onHandleIntent then
				// sets CANCELLED_LOADING.
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed())
					return null;
				long playlistAgeMillisecs = now - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms and a timestamp 90,000,000 ms
				// old, the age exceeds the limit and the result is STALE; a max age of 0 skips the
				// check.
				if(maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes a playlist under filename and reports SAVED, or ERROR_SAVING on a null playlist, a
	 * null or empty filename, or an IOException; both outcomes broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a writer for this playlist; the SAVING status keeps
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(saved) {
			setStatus(PlaylistStatus.SAVED);
			
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(savedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sends the shared error broadcast with the current status name and adds filename and playlist
	 * id only when non-null, so receivers tell failures apart by EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
