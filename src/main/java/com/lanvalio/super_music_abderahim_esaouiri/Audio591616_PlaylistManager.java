/*
 * Runs playlist jobs one at a time on a background worker thread: loading a saved playlist file
 * with an optional age limit, expanding the current playlist from string-array resources, and
 * saving it back to a file. Each job moves a status through stages and copies it into a private
 * SharedPreferences file, so other components can poll it through the static readers. Each job
 * reports its outcome as a local broadcast. A loaded or expanded result is held in a static field
 * that later expand and save jobs read. A cancel intent is acted on as soon as it is delivered,
 * ahead of the queued jobs, by flagging the loader and expander the worker is using.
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

public class Audio591616_PlaylistManager extends IntentService
{
	private static final String ACTION_EXPAND = "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_ERROR = "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	private static final String EXTRA_FILENAME = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the private preferences file that holds the last status under STATUS_KEY, so the
	 * status outlives this service instance and can be read without it.
	 */
	private static final String FILENAME_STATUS =
		"com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so one job's result stays visible to later jobs and to getCurrentPlaylist after this
	 * instance is destroyed; it is replaced only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader the worker is using, so a cancel arriving on the main thread can
	 * reach it; savePlaylist reuses the field for the write.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Mirrors the last status written; broadcastError and the not-loaded broadcast read it, so it
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio591616_PlaylistManager()
	{
		// IntentService gives this name to the worker thread that runs onHandleIntent.
		super(Audio591616_PlaylistManager.class.getSimpleName());
	}
	
	// A max age of 0 accepts the saved playlist whatever its age.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio591616_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The ACTION_ and BROADCAST_ names all begin with this string; the EXTRA_ names use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.";
	}
	
	/**
	 * Returns null when the loader reports cancelled or failed, when the file is too old, or when
	 * reading fails. Except when cancelled, the status is set to ERROR_LOADING, STALE or NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist mainPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
		{
			PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
			try
			{
				// Read before the load, so time spent loading is not counted toward the file's
				// age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// A cancel sets no status here; the caller's cancellation check decides what is
				// reported.
				if (fileLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) return mainPlaylist;
				long lastModified = fileLoader.timestamp;
				long age = now - lastModified;
				// Example: with a 24-hour limit of 86,400,000 ms and a file last written 25 hours
				// ago, age is 90,000,000 ms, so the file is stale; a timestamp later than now
				// gives a negative age, which is also stale.
				boolean isFresh = (age >= 0L && age <= maxAgeMilliSecs);
				// Only a positive limit is enforced; zero or a negative value skips the freshness
				// test.
				if (maxAgeMilliSecs > 0L)
				{
					if (!isFresh)
					{
						setStatus(PlaylistStatus.STALE);
						return mainPlaylist;
					}
				}
				// Status becomes FRESH even when no age was checked, and the audio service
				// receives the playlist before onHandleIntent broadcasts it.
				mainPlaylist = fileLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(mainPlaylist);
				return mainPlaylist;
			}
			catch (FileNotFoundException fnfe)
			{
				failStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from a catch block; the other paths leave through the return statements
			// above.
			setStatus(failStatus);
		}
		return mainPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onCreate runs before any intent is handled, and every broadcast sent
		// below depends on it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first, so callers polling isLoading see the job even before the filename is
				// checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * DateUtils.HOUR_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked before the result, so a cancel wins over a playlist that did load; the
				// expander term looks at whatever expander an earlier expand job left in the
				// field.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so a
						// receiver calling getCurrentPlaylist gets the new one.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(broadcast);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once into a local, so a later setCurrentPlaylist cannot swap the source
				// during expansion.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Taken from the source, so failure broadcasts name the playlist that was being
				// expanded.
				String playlistId = sourcePlaylist.id;
				// All four ids must be supplied; a missing one defaults to 0, which is not a valid
				// resource id for getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both a filename that is not empty and the
				// save-after-expanding extra set to true.
				boolean save = !"".equals(filename);
				boolean saveAfterExpanding = save &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// A cancel that arrived before expansion started stops the job here, before any
				// resources are read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				}
				else if (sourcePlaylist != null)
				{
					Resources resources = this.getResources();
					if (resources == null)
						playlist = null;
					else
					{
						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it midway.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						playlist = null;
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Modes and owner are copied from the source so the expanded playlist
							// keeps the same play behaviour.
							expander.expandMode = sourcePlaylist.expandMode;
							expander.sequenceMode = sourcePlaylist.sequenceMode;
							expander.repeatMode = sourcePlaylist.repeatMode;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander ends as cancelled. The built playlist is discarded and
				// currentPlaylist keeps the source.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, and runs before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source only here, after the audio service
					// has already received it.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcaster.sendBroadcast(broadcast);
				}
				// Runs after the expanded broadcast; savePlaylist then moves the status from
				// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and sends its own
				// broadcast.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is when the job runs, not when the intent was
				// sent; a null playlist ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent is delivered, even while a job keeps the worker
		// busy, so the cancel reaches that job at once instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileLoader != null)
				fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued by super; when onHandleIntent reaches it, nothing
		// further happens.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, because savePlaylist reuses fileLoader for the
		// write; loads and expansions still running or pending are cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(fileLoader != null) && (fileLoader.isRunning() || fileLoader.isPending()))
			fileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or a failed write all fall through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so while the status is SAVING the check in onDestroy leaves this
			// loader alone.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null)
				return;
			try
			{
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcast);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status field, so callers set the failure status first; the filename
		// and playlist id are added only when they are known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences statusFile = getSharedPreferences(FILENAME_STATUS, Context.MODE_PRIVATE);
		if (statusFile != null)
		{
			SharedPreferences.Editor statusFileEditor = statusFile.edit();
			if (statusFileEditor != null)
			{
				statusFileEditor.putString(STATUS_KEY, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// right after sees the new value.
				statusFileEditor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusFile = contextWrapper.getSharedPreferences(FILENAME_STATUS, Context.MODE_PRIVATE);
		if (statusFile != null && statusFile.contains(STATUS_KEY))
			readStatus = PlaylistStatus.valueOf(statusFile.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading, so callers that wait on a load also wait through an
		// expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
