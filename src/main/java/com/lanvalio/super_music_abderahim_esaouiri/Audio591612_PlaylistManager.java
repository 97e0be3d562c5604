/*
 * Handles playlist load, expand and save requests one at a time on IntentService's worker thread,
 * and reports each outcome through local broadcasts. Each status change is kept in a field and
 * also committed to shared preferences, so the static helpers can read progress from any context
 * without a service instance. A loaded or expanded playlist goes into the static currentPlaylist,
 * which later expand and save requests act on, so a load or setCurrentPlaylist call must come
 * first. Cancel intents are caught in onStartCommand on the main thread before they are queued,
 * and there they flag the running loader or expander.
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

public class Audio591612_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.";
	public static final String ACTION_LOAD = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS";
	private static final String PREFS_KEY = "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; expand and save requests read it from here.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;

	public Audio591612_PlaylistManager() {
		super("Audio591612_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is. Without this extra, onHandleIntent applies one day.
	 */
	static Intent createLoadIntent(Context context, String inputName) {
		Intent intent = new Intent(ACTION_LOAD, null /* Uri */, context,
				Audio591612_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inputName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private Playlist loadPlaylist(String inputName, long maxAge) {
		long loadTime = 0;
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				loadTime = System.currentTimeMillis();
				loadTask.load(this, inputName);
				// A cancel returns null without changing status, and the caller detects it. A
				// failure returns null with ERROR_LOADING.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					if (loadTask.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Compares the moment the load started with the loader's timestamp. Example: with
				// a one-day maxAge, a timestamp two days back gives an age above maxAge, so STALE.
				// A timestamp in the future gives a negative age, which is STALE too.
				long age = loadTime - loadTask.timestamp;
				if (maxAge > 0
						&& ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loadTask.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent stores it as
				// current and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ffe) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING; either way null is
				// returned.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none was ever stored; it works
	 * from any activity because the value lives in shared preferences.
	 */
	static PlaylistStatus loadStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = activity.getSharedPreferences(PREFS_KEY,
				Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			String statusStr = settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach a load or
		// expand that onHandleIntent is already running. The cancel intent is still passed to
		// super and queued, and onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String outputName) {
		// A null playlist or a null or empty name skips to ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (outputName != null)
				&& !("".equals(outputName))) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, which is why onDestroy leaves the loader alone
			// while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, outputName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, outputName);
				broadcaster.sendBroadcast(intent);
				// Returning here skips the error path below, which only a failed save or bad input
				// reaches.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputName,
				null);
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * loadStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so callers set the status before calling; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String outputName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (outputName != null) {
			intent.putExtra(EXTRA_FILENAME, outputName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper activity) {
		return loadStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = loadStatus(activity);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = loadStatus(activity);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onDestroy() {
		// A running or pending load is flagged as cancelled unless a save is in progress, so a
		// save is not cut off when the service is destroyed.
		if ((status != PlaylistStatus.SAVING)
				&& (loadTask != null)
				&& ((loadTask.isRunning()) || (loadTask.isPending()))) {
			loadTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if ((expandTask != null) && ((expandTask.isRunning()) || (expandTask.isPending()))) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// loadPlaylist returns null on a cancel without setting a status, so the flags are
				// checked here. A cancel then yields CANCELLED_LOADING and an error broadcast
				// instead of a NOT_LOADED broadcast.
				if (cancelled || ((loadTask != null) && (loadTask.isCancelled()))
						|| ((expandTask != null) && (expandTask.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored as current before the broadcast so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
				} else {
					Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever was last set: STALE, NOT_FOUND or ERROR_LOADING.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the whole expansion on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a filename that is not empty. A missing
					// filename still passes this test and is then rejected inside savePlaylist
					// with ERROR_SAVING.
					boolean saveAfter = !"".equals(outputFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// A cancel that arrived before expansion starts ends here, with the current
					// playlist's id in the error.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					} else if (current == null) {
						playlist = null;
					} else {
						Resources r = getResources();
						if (r == null) {
							playlist = null;
						} else {
							expandTask = new Playlist.PlaylistExpander(
									current.id, current.folder);
							if (expandTask == null) {
								playlist = null;
							} else {
								String[] aFiles = r.getStringArray(filesResId);
								String[] aTitles = r
										.getStringArray(titlesResId);
								String[] aDescriptions = r
										.getStringArray(descriptionsResId);
								String[] aTrackTypes = r
										.getStringArray(trackTypesResId);
								// The current playlist's modes and owner are copied onto the
								// expander so the expanded playlist keeps them.
								expandTask.expandMode = current.expandMode;
								expandTask.sequenceMode = current.sequenceMode;
								expandTask.repeatMode = current.repeatMode;
								expandTask.ownerClassName = current.ownerClassName;
								playlist = expandTask.expand(aFiles, aTitles,
										aDescriptions, aTrackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported as CANCELLED_EXPANDING even when
					// expand returned a playlist.
					if ((expandTask != null) && (expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
								null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction(ACTION_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(bcast);
						}
						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfter) {
							savePlaylist(playlist, outputFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
								null, playlistId);
					}
				} else {
					// With no playlist loaded there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String outputName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, outputName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
