/*
 * Loads, expands and saves a playlist on the IntentService worker thread, picking the operation
 * from the intent action. Progress is held in a volatile status field and copied into private
 * SharedPreferences, so the static helpers can read it from any component. The last loaded or
 * expanded playlist lives in a static field shared across service instances, and EXPAND and SAVE
 * work on it, so EXPAND needs an earlier successful LOAD. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A CANCEL intent is caught in onStartCommand
 * on the main thread, which flags the worker and stops the service.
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

public class Audio591622_PlaylistManager extends IntentService {
	/**
	 * Static so a playlist loaded by one started instance is still there for a later EXPAND or
	 * SAVE intent; it stays null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by a CANCEL intent in onStartCommand and read by the worker thread
	 * between steps of onHandleIntent.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for a load and is replaced by a fresh loader in savePlaylist, so onDestroy
	 * checks the status to tell which job it is doing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String TAG = "Audio591622_PlaylistManager";
	private static final String ACTION_PREFIX = 
			"com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.";

	public static final String INTENT_EXTRA_PREFIX = 
			"com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.";
	private static final String INTENT_ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = 
			INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Optional extra: a value of zero or less turns off the staleness check in loadPlaylist, and
	 * when it is absent the default is one day.
	 */
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = 
			INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * These four extras are resource ids of string arrays read during EXPAND, and each defaults to
	 * 0 when absent.
	 */
	public static final String INTENT_EXTRA_FILES_RES_ID = 
			INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = 
			INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = 
			INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = 
			INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String INTENT_ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	public static final String INTENT_ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	
	public static final String INTENT_EXTRA_FILENAME = 
			INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String INTENT_EXTRA_STATUS = 
			INTENT_EXTRA_PREFIX + "STATUS";
	public static final String INTENT_EXTRA_PLAYLIST_ID = 
			INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String INTENT_BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = 
			INTENT_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = 
			INTENT_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = 
			INTENT_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = 
			INTENT_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String INTENT_BROADCAST_ERROR = 
			INTENT_BROADCAST_PREFIX + "ERROR";

	private static final String SHARED_PREFS_FILENAME = 
			"com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";
	
	public Audio591622_PlaylistManager() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running, and only a loading loader has its cancel mode
		// set; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (INTENT_ACTION_LOAD.equals(action)) {
			// load playlist
			
			setStatus(PlaylistStatus.LOADING);
			
			// parse parameters
			final String filename = 
					intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// default maximum age is one day
			long maxAgeMillis = intent.getLongExtra(
					INTENT_EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
			
			// A missing or empty filename fails at once with ERROR_LOADING, and the error
			// broadcast leaves out the filename when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// load playlist
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// A result is broadcast only if neither the service flag, the loader nor the expander
			// reports cancellation; the expander may be one left over from an earlier EXPAND in
			// this instance.
			if (!cancelled && (loader == null || !loader.isCancelled()) 
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					// broadcast message that playlist was loaded
					Intent intentLoadPlaylist = new Intent();
					intentLoadPlaylist.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
					intentLoadPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only when the load succeeds and was not
					// cancelled.
					currentPlaylist = playlist;
					// add filename and playlist id to broadcast intent
					intentLoadPlaylist.putExtra(INTENT_EXTRA_FILENAME, 
							filename);
					intentLoadPlaylist.putExtra(INTENT_EXTRA_PLAYLIST_ID, 
							playlist.id);
					broadcaster.sendBroadcast(intentLoadPlaylist);
					return;
				}
				
				// playlist not loaded
				Intent intentLoadPlaylist = new Intent();
				intentLoadPlaylist.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
				intentLoadPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries why the load failed, such as STALE, NOT_FOUND or ERROR_LOADING.
				intentLoadPlaylist.putExtra(INTENT_EXTRA_STATUS, 
						status.name());
				// add filename to broadcast intent
				intentLoadPlaylist.putExtra(INTENT_EXTRA_FILENAME, 
						filename);
				broadcaster.sendBroadcast(intentLoadPlaylist);
			} 
			// loading cancelled
			else {
				// Cancellation is reported as an error broadcast with CANCELLED_LOADING, not as
				// PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			// expand loaded playlist
			
			setStatus(PlaylistStatus.EXPANDING);
			// get params
			final Playlist p = currentPlaylist;
			// Without an earlier successful load there is nothing to expand, so the error carries
			// neither filename nor id.
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = p.id;
			final int filesStringsId = intent.getIntExtra(
					INTENT_EXTRA_FILES_RES_ID, 0);
			final int titlesStringsId = intent.getIntExtra(
					INTENT_EXTRA_TITLES_RES_ID, 0);
			final int descriptionsStringsId = intent.getIntExtra(
					INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesStringsId = intent.getIntExtra(
					INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = 
					intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// A null filename passes the empty-string test, so null with the flag set gives save
			// true, and savePlaylist then ends with ERROR_SAVING.
			final boolean save = 
					!"".equals(filename) && intent.getBooleanExtra(
						INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else {
				// expand
				final Resources res = getResources();
				if (res != null) {
					// The expander copies the loaded playlist's modes and owner class, so the
					// expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(p.id, p.folder);
					if (expander != null) {
						final String[] files = 
								res.getStringArray(filesStringsId);
						final String[] titles = 
								res.getStringArray(titlesStringsId);
						final String[] descriptions = 
								res.getStringArray(descriptionsStringsId);
						final String[] trackTypes = 
								res.getStringArray(trackTypesStringsId);
						expander.expandMode = p.expandMode;
						expander.sequenceMode = p.sequenceMode;
						expander.repeatMode = p.repeatMode;
						expander.ownerClassName = p.ownerClassName;
						// Expansion runs synchronously on the worker thread; a cancel() from the
						// main thread during it is only seen by the check that follows.
						expPlaylist = expander.expand(files, titles, 
								descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation is checked before the result, so even a built playlist is dropped if
			// the expander was cancelled meanwhile.
			if (expander != null && expander.isCancelled()) {
				// expanding cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is told about the expanded playlist before listeners get the
				// broadcast.
				AudioService.onPlaylistExpanded(expPlaylist);
				
				// broadcast message that playlist was expanded
				if (expPlaylist != null) {
					Intent intentExpandPlaylist = new Intent();
					intentExpandPlaylist.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
					intentExpandPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
					// playlist successfully expanded
					currentPlaylist = expPlaylist;
					// add playlist id to broadcast intent
					intentExpandPlaylist.putExtra(INTENT_EXTRA_PLAYLIST_ID, 
							expPlaylist.id);
					broadcaster.sendBroadcast(intentExpandPlaylist);
				}
				
				// save playlist if requested
				if (save) {
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					savePlaylist(expPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			// save current playlist
			
			setStatus(PlaylistStatus.SAVING);
			
			// get params
			String filename = 
					intent.getStringExtra(INTENT_EXTRA_FILENAME);
			// save
			savePlaylist(currentPlaylist, filename);
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it reaches a load or expand
		// that is already running; the CANCEL intent is still queued afterwards and does nothing
		// there.
		if (intent != null && INTENT_ACTION_CANCEL.equals(
				intent.getAction())) {
			cancelled = true;
			if (loader != null) 
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf ends the service, so onDestroy runs and cancels any loader or expander that
			// is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when it loads, is not cancelled and is fresh enough; otherwise it
	 * returns null, and the status records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) 
			return playlist;
		
		try {
			// The time is read before the load, so the time the load takes does not count toward
			// the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Returns null, leaving status as LOADING when cancelled and setting ERROR_LOADING
			// when failed.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			final long modifiedMillis = loader.timestamp;
			final long age = now - modifiedMillis;
			// With maxAgeMillis 86,400,000 (one day) and a file written 90,000,000 ms ago, age
			// exceeds the limit and the result is STALE. A timestamp in the future gives a
			// negative age and is also stale. With 0, as createLoadIntent sends, the check is
			// skipped.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and
	 * sends an error broadcast when the input is missing or the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this saving loader, and the SAVING status keeps onDestroy
		// from setting its cancel mode.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) 
			return;
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			// broadcast message that playlist was saved
			Intent intentSavePlaylist = new Intent();
			intentSavePlaylist.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
			intentSavePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
			// add filename to broadcast intent
			intentSavePlaylist.putExtra(INTENT_EXTRA_FILENAME, 
					filename);
			broadcaster.sendBroadcast(intentSavePlaylist);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// This point is reached only after an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The broadcast carries the status name as it stands at the call, so every caller sets the
	 * status before calling.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(INTENT_BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(INTENT_EXTRA_STATUS, 
				status.name());
		if (filename != null) 
			intentError.putExtra(
					INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intentError.putExtra(
					INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intentError);
	}
	
	/**
	 * Persisted with a synchronous commit so readStatus in other components sees the new value at
	 * once.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		final SharedPreferences sp = 
				getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a file loaded through this intent is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intentLoadService = new Intent(
				INTENT_ACTION_LOAD,
				null, 
				context, 
				Audio591622_PlaylistManager.class);
		intentLoadService.putExtra(
				INTENT_EXTRA_FILENAME, filename);
		intentLoadService.putExtra(
				INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intentLoadService;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving here, since an expand may end in a save.
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; stored values always come from setStatus as
	 * enum names, which valueOf turns back into the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
				SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SP_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(
					SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
}
