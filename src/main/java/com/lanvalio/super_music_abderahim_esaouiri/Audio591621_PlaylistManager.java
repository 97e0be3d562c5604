/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * reports each outcome through local broadcasts and records a status both in a field and in
 * private shared preferences. onHandleIntent dispatches by action: LOAD goes through loadPlaylist,
 * which checks the saved playlist's age; EXPAND builds a new playlist from four resource string
 * arrays using the current playlist's id and folder; SAVE writes the static current playlist.
 * Cancel requests are caught in onStartCommand, on the main thread, so they can flag the loader
 * and expander of work already running. Static helpers read the persisted status so other
 * components can query progress.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591621_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. A successful load or expand replaces it,
	 * save and expand read it, and package code can get or set it directly.
	 */
	static private Playlist currentPlaylist;

	// current status, also kept in the preferences
	/*package scope*/ static final String PREFERENCES = "com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager";
	/*package scope*/ static final String PERSIST_STATUS_EXTRA = "STATUS";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread. setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// intent actions
	private static final String ACTION_PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.";

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	/**
	 * Static initializers run in textual order, but ACTION_PREFIX is a compile-time constant
	 * string, so getActionPrefix already returns it here.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// some options for the loading process
	static final String EXTRA_FILENAME = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME";
	/**
	 * A missing extra falls back to the one-day default of 86,400,000 ms; createLoadIntent always
	 * sends 0, which accepts a saved playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// one day by default
	private static final long DEFAULT_AVAILABLE_MAX_AGE_MILLISECONDS = 24L * 60L * 60L * 1000L;

	// the id of the playlist a broadcast refers to
	static final String EXTRA_PLAYLIST_ID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.PLAYLIST_ID";
	// other options for expanding an existing playlist and storing playlist info
    private static final String EXTRA_FILES_RESID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after an expand happens only when this flag is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// the status name sent along with error and not-loaded broadcasts
	private static final String EXTRA_STATUS = "com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS";

	private LocalBroadcastManager broadcastManager;

	// the loader and expander objects are kept so that any loading/expanding in progress can be
	// cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never reset, so once true, every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A null filename is passed through unchanged; onHandleIntent then reports ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context ctx, String filename){
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio591621_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return i;		
	}

	public Audio591621_PlaylistManager() {
		super("Audio591621_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// cancel loading and expanding still in progress; a save in progress is not cancelled
	@Override
	public void onDestroy(){
		// savePlaylist also stores its PlaylistLoader in loader, so the SAVING check keeps a write
		// in progress from being flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())){
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null){
			String action = i.getAction();

			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);

				String filename = i.getStringExtra(EXTRA_FILENAME);

				// maximum age of the saved playlist; a value of zero or less accepts any age
				long maxAgeMilliseconds = i.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_AVAILABLE_MAX_AGE_MILLISECONDS);

				// An empty or missing filename fails at once; the error broadcast carries no
				// filename extra when it is null.
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);

				// Checked after the load returns. A cancel, a cancelled loader or a cancelled
				// expander all end as CANCELLED_LOADING, with no playlist id in the broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
					// loader and expander keep their last objects between intents, so an expander
					// cancelled during an earlier expand also makes this load report as cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// broadcast our results, with the status when no playlist could be loaded
				if (pl == null){
                    // The status sent is whatever loadPlaylist left. That is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
				}
				else {
					// The shared playlist is replaced only on success; a failed load leaves the
					// previous one in place.
					currentPlaylist = pl;
					Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// first try to get the current playlist, extract it's id, then load and expand the
				// new values
				Playlist cur = currentPlaylist;

				Playlist retval = null;
				String id = null;
				String filename;
				int fileResId, titleResId, descriptionResId, trackTypeResId;
				boolean saveFile;

				// Without a current playlist there is no id or folder to expand into; id is still
				// null, so the broadcast carries neither id nor filename.
				if (cur == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}

				id = cur.id;
				// Callers must supply all four ids: a missing extra gives 0, and
				// Resources.getStringArray throws NotFoundException for an id that does not exist,
				// which nothing here catches.
				fileResId = i.getIntExtra(EXTRA_FILES_RESID, 0);
				titleResId = i.getIntExtra(EXTRA_TITLES_RESID, 0);
				descriptionResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				trackTypeResId = i.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				filename = i.getStringExtra(EXTRA_FILENAME);
				// A null filename with the flag set still gives true, so savePlaylist is reached
				// and then reports ERROR_SAVING.
				saveFile = !"".equals(filename) && i.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false);

				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if (cur != null){
					Resources res = getResources();

					if (res != null){
						// get various available sets of data now... bail out on failures
						expander = new Playlist.PlaylistExpander(cur.id, cur.folder);
						String[] files = null, titles = null, descriptions = null, trackTypes = null;

						if (expander != null){
							files = res.getStringArray(fileResId);
							titles = res.getStringArray(titleResId);
							descriptions = res.getStringArray(descriptionResId);
							trackTypes = res.getStringArray(trackTypeResId);

							// make sure to add these basic values first
							expander.expandMode = cur.expandMode;
							expander.sequenceMode = cur.sequenceMode;
							expander.repeatMode = cur.repeatMode;
							expander.ownerClassName = cur.ownerClassName;

							// The modes and owner are copied from cur before the entries are added.
							// The result keeps cur's id and folder.
							retval = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();							
						}
					}
				}

				// Checked after build returns, so a cancel that arrives mid-expand discards the
				// result even if one was built.
				if (expander != null && expander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}

				if (retval != null){
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out
					// and before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(retval);
					if (retval != null){
						Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = retval;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, retval.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveFile){
						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the EXPANDED
						// status does not survive a save; it also replaces the loader field.
						savePlaylist(retval, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// as ERROR_SAVING with an error broadcast.
				savePlaylist(Audio591621_PlaylistManager.currentPlaylist, i.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent i, int f, int id) {
		// onStartCommand runs before the intent is queued, which is why a cancel can reach the
		// loader or expander of the intent currently in onHandleIntent. stopSelf() without a start
		// id asks the service to stop even if other intents are queued.
		if (i != null && ACTION_CANCEL.equals(i.getAction())){
			// set a local flag and also a flag in the loader and expander, if present
			cancelled = true;
			if (loader != null){
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(i, f, id);
	}

	/**
	 * now is taken before the load, so the age is measured from when loading started. With the
	 * default limit, a timestamp 86,400,001 ms before now gives STALE, and a timestamp after now
	 * (negative diff) is also STALE unless the limit is zero or less. A cancelled loader that has
	 * not failed returns null and leaves the status at LOADING for the caller's cancel check.
	 * FileNotFoundException must be caught before IOException because it is a subclass.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds){
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				long now, diff;
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()){
					diff = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (diff >= 0 && diff <= maxAgeMilliseconds)){
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Every rejected input and every IOException falls through to the ERROR_SAVING status and
	 * error broadcast; only a completed save returns early.
	 */
	private void savePlaylist(Playlist pl, String filename){
		if (pl != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException ioe){
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status extra is read from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// store in preferences
		SharedPreferences pref = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null){
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null){
				editor.putString(PERSIST_STATUS_EXTRA, status.name());
				editor.commit();
			}
		}
	}

	/*package scope*/ static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PERSIST_STATUS_EXTRA)){
			// Values written by setStatus are enum names; valueOf throws IllegalArgumentException
			// for any other stored string.
			retval = PlaylistStatus.valueOf(pref.getString(PERSIST_STATUS_EXTRA, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/*package scope*/ static boolean isSaving(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		// Reflects the status setStatus last committed to preferences, which stays in place after
		// the service stops, so a stale SAVING or EXPANDING can still make this return true.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*package scope*/ static boolean isExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/*package scope*/ static boolean isLoading(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading as well as saving, so both isLoading and isSaving are true
		// while an expand runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*package scope*/ static Playlist getCurrentPlaylist(){
		// Not synchronized and the field is not volatile, so callers on other threads may see an
		// older playlist than the one the worker thread just stored.
		return currentPlaylist;
	}	

	/*package scope*/ static void setCurrentPlaylist(Playlist p){
		// Replaces the playlist that the next save or expand will use.
		currentPlaylist = p;	
	}
}
