/*
 * Runs an audio playlist screen that binds to AudioService for playback and to AudioCacheService
 * for download and cache state, and gets its playlist either built from resource arrays or loaded
 * and expanded by Audio591621_PlaylistManager through service intents. onCreate builds or requests
 * the playlist, onStart binds both services and registers three local receivers, and onStop
 * unbinds and unregisters them. Service connections and PLAYLIST_LOADED/EXPANDED broadcasts hand
 * the playlist to the service and redraw the seek bar, buttons and list. A ringtone request is
 * carried across the write-settings screen and the storage permission dialog in the
 * permissionRequestCode and pendingPlaylistIndex fields. Repeat and shuffle modes persist in a
 * named preferences file, and list scroll and player state persist in the activity's own
 * preferences.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591621 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One static checker shared by every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultId, and the share paths
	 * pass it to AppInfo.getAppName for the fallback text.
	 */
	int appNameResId = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set at the start of onCreate; onStart and onStop register and unregister all three receivers
	 * through it, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
	 * compared with the no_track string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * onCreate ends with applyColorTheme(-1), which overwrites both colors from the toolbar theme,
	 * and onToolbarSwatchReady can overwrite them again.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Both are -1 when no ringtone request is pending. The code is 1 for ringtone, 2 for
	 * notification sound or 3 for alarm sound, and the index is the playlist position; every
	 * finish, refusal or cancel resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingPlaylistIndex = -1;

	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. serviceBindRequested turns true as soon
	 * as bindService is called, so onStart does not bind twice while the connection is pending;
	 * onStop unbinds if either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * All five flags start true and are read when the context menu, its handlers and the options
	 * menu are built.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Visibility to apply on the next blink tick; the blink runnable flips it after each use.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * True when the playlist comes from the manager service rather than straight from resources.
	 * It is saved with the instance state and decides whether onStop saves the playlist and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, the next service connection or refreshAdapter call
	 * plays track 0 and then clears it.
	 */
	private boolean refreshPending;
	private boolean configChanging;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheListener pendingCacheTask;
	private int toolbarColor;
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
	 * precedence over refreshPending and is reset to -1 once onServiceConnected or refreshAdapter
	 * acts on it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created lazily by showToast and then reused for every message.
	 */
	private Toast toast = null;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * The list this screen shows. It may be replaced by the manager's loaded or expanded playlist,
	 * or by the service's own instance when both have the same content.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * Each tick shows or hides the current-time view in turn, so the time blinks while playback is
	 * paused. On the first tick blinkVisible is false, so the view is hidden and the flag becomes
	 * true; the next tick shows it again. stopBlinkTimer stops the ticks and leaves the view
	 * visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if ((Audio591621.this.currentTimeView != null)) {
				Audio591621.this.currentTimeView.setVisibility(Audio591621.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio591621.this.blinkVisible = !Audio591621.this.blinkVisible;
			}
		}
	});

	/**
	 * On connect it keeps the cache service, sets the cache file names and starts a CacheSyncTask
	 * to reconcile cache state with the playlist; on disconnect it clears the bound flag and any
	 * pending cache task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio591621.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio591621.this.cacheBound = true;
			Audio591621.this.audioCacheService.setCacheFile("audio_cache.dat");
			Audio591621.this.audioCacheService.requestLoad("Audio591621_cache.dat");

			// The task starts only after audioCacheService is assigned, because doInBackground
			// does nothing while that field is null.
			Audio591621.this.cacheSyncTask = new CacheSyncTask();
			Audio591621.this.cacheSyncTask.activity = Audio591621.this;
			Audio591621.this.cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio591621.this.cacheBound = false;
			Audio591621.this.pendingCacheTask = null;
		}
	};
	private boolean progressPending;
	private MenuItem refreshMenuItem;

	/**
	 * On connect it keeps the service, redraws the controls and resumes blinking if this playlist
	 * is paused. It then reconciles playlists and consumes any pending auto-play. The icons are
	 * read from stored preferences, so they show the saved modes whatever the service holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Audio591621.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Audio591621.this.serviceBound = true;
			Audio591621.this.refreshPlaybackControls();
			if ((Audio591621.this.audioService != null) &&
					(Audio591621.this.isCurrentPlaylistPlaying()) &&
					(Audio591621.this.audioService.getState() == AudioService.PlayerState.Paused)) {
				if (Audio591621.this.blinkTimer != null) {
					Audio591621.this.blinkTimer.start();
				}
			}
			// A service with no playlist or an empty one gets this screen's list. If the service
			// already holds one with the same content, the screen adopts the service's instance so
			// both share one object and its current index, and the adapter is pointed at it. A
			// service list with other content is left alone.
			if ((Audio591621.this.playlist != null) && (Audio591621.this.audioService != null)) {
				Playlist pl = Audio591621.this.audioService.getPlaylist();
				if ((pl == null) || (pl.size() == 0)) {
					Audio591621.this.audioService.setPlaylist(Audio591621.this.playlist);
					Audio591621.this.audioService.resumePosition = 0;
					Audio591621.this.audioService.setRestartPlayback(false);
				} else if (Audio591621.this.playlist.isSame(pl)) {
					Audio591621.this.playlist = pl;
					Audio591621.this.audioService.resumePosition = 0;
					Audio591621.this.audioService.setRestartPlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) Audio591621.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(pl);
					}
				}
				// autoPlayTrack wins over refreshPending, and both are consumed here so a later
				// refreshAdapter call does not start the same track again.
				if (Audio591621.this.autoPlayTrack >= 0) {
					Audio591621.this.playTrackAt(Audio591621.this.autoPlayTrack);
					Audio591621.this.autoPlayTrack = -1;
					Audio591621.this.refreshPending = false;
				} else if (Audio591621.this.refreshPending) {
					Audio591621.this.playTrackAt(0);
					Audio591621.this.refreshPending = false;
				}
			}
			Audio591621.this.updateShuffleIcon(Audio591621.this.getPlaylistMode());
			Audio591621.this.updateRepeatIcon(Audio591621.this.getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio591621.this.serviceBound = false;
		}
	};
	/**
	 * Dialog ids for showDialog. DLG_GETTING_INFO shows a progress dialog while metadata is
	 * fetched, and DLG_TRACK_INFO then shows the result.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_GETTING_INFO = 3;
	/**
	 * True while the track-info dialog is up. OK and cancel clear it, showTrackInfo sets it, and
	 * it is saved so onCreate can tell that a dialog was showing.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info description. It is read from the view in
	 * onSaveInstanceState, restored in onCreate and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DLG_GETTING_INFO) and cleared
	 * when results arrive, on failure or on cancel; it is saved as a Parcelable so a recreated
	 * screen knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value gets no metadata fetch; empty metadata is shown
	 * straight away. It is restored from and saved to the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Polls the service once a second while it plays and moves the seek bar and time text. A
	 * position of -1 means the service has none, and the text then shows 0:00. Rescheduling stops
	 * as soon as the service reports it is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio591621.this.audioService != null) {
				if (Audio591621.this.seekBar != null) {
					int seekPosition = Audio591621.this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						Audio591621.this.seekBar.setProgress(seekPosition);
						Audio591621.this.setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						Audio591621.this.seekBar.setProgress(seekPosition);
						Audio591621.this.setCurrentTimeText("0:00");
					}
					if (Audio591621.this.audioService.isPlaying()) {
						Audio591621.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: its title with any album, artist and year in parentheses,
	 * plus the uri for web items. "Song" with album "A" and year "1999" gives "Song (A, 1999)";
	 * artist "B" with year "2001" and no album gives "Song (B, 2001)". A track with an empty title
	 * falls back to its bare uri, and a null track passes an empty label into the listening_to
	 * format.
	 */
	private String buildTrackLabel(AudioItem track) {
		String label = "";
		if ((track != null) && (track.title != null) && (track.title.length() > 0)) {
			String album = track.album;
			String artist = track.artist;
			String year = track.year;
			boolean albumPresent = (album != null) && (album.length() > 0);
			boolean artistPresent = (artist != null) && (artist.length() > 0);
			boolean yearPresent = (year != null) && (year.length() > 0);
			boolean metadataPresent = (albumPresent) || (artistPresent) || (yearPresent);
			label = track.title;
			if (metadataPresent) {
				label += " (";
				if (albumPresent) {
					label += album;
					if (artistPresent) {
						label += ", " + artist;
					}
					if (yearPresent) {
						label += ", " + year;
					}
				} else if (artistPresent) {
					label += artist;
					if (yearPresent) {
						label = label + ", " + year;
					}
				} else if (yearPresent) {
					label += year;
				}
				label += ")";
			}
			// Web items also append the uri after a space.
			if (track.isWebUrl()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += track.uri;
			}
		} else if ((track != null) && (track.uri != null) && (track.uri.length() > 0)) {
			label = track.uri;
		}
		return getString(R.string.listening_to, label);
	}

	private static String formatTimeText(int time) {
		return TimeFormat.format(time);
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and a file exists at the
	 * location the service maps the path to. CacheSyncTask calls it from its worker thread.
	 */
	static boolean isCachedFile(Audio591621 activity, String path) {
		return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(activity.audioCacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * Looks the view up only once and keeps it; if the layout has no such view the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String timeStr) {
		if (this.currentTimeView == null) {
			this.currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeStr);
		}
	}

	/**
	 * Type is 1 for ringtone, 2 for notification and 4 for alarm, the values getRingtoneTypeLabel
	 * accepts. The checks run in order: external storage mounted, playlist present, item found,
	 * not a live stream, and telephony present when setting a ringtone; each failure shows its own
	 * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
	 * its outcome returns through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int itemIndex, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex)) {
					item = this.playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns "audio_event"; callers discard the result.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio591621_activity_title);
	}

	@Override
	public void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor first, then takes the item from the adapter at that index;
	 * recyclerView must already exist, which onCreate ensures. Only with both an item and a
	 * service does it hand the service this playlist, reset the resume position and send the play
	 * action carrying the index.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if ((track != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.resumePosition = 0;
			this.audioService.setRestartPlayback(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			this.trackTitleView = null;
			// serviceBindRequested stops onStart from binding a second time.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackControls();
			}
		}
	}

	/**
	 * The group id encodes the action and the item id carries the playlist index;
	 * onContextItemSelected switches on the group. The track-info entry (group 6) is added only
	 * when the item exists, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(index))) {
			AudioItem track = this.playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((this.ringtoneMenuEnabled) && (hasTelephony()))
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * An item id of -1 is not a playlist row and goes to the superclass. Groups 1 to 3 set sounds
	 * through the permission chain, 4 shares, 6 shows track info, and 11 to 19 drive cache and
	 * playback actions. Cases that break fall through to the end; the others return true at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				if (this.ringtoneMenuEnabled) {
					// Write-settings access is checked first; only once it is granted does the
					// storage permission step run, and it then calls setRingtoneFromItem.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			case 4:
				if (this.shareMenuEnabled) {
					if (this.playlist != null) {
						AudioItem entry = this.playlist.getItem(index);
						if (entry != null) {
							String text = buildTrackLabel(entry);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
							}
							// ACTION_SEND with plain text lets the user pick any app that accepts
							// shared text.
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				return true;
			// Only the item is stored here; onPrepareDialog for DLG_GETTING_INFO starts the actual
			// fetch.
			case 6:
				if (this.playlist != null) {
					AudioItem entry = this.playlist.getItem(index);
					if (entry != null) {
						entry.trackType.isLiveStream();
						this.pendingTrackInfoItem = entry;
						showDialog(DLG_GETTING_INFO);
					}
				}
				return true;
			// Download, then play: a PLAY intent for AudioService, wrapped in a PendingIntent, is
			// handed to the cache download so playback starts when the file is ready. A second
			// PendingIntent that loads the playlist JSON travels inside it. Each PendingIntent
			// takes a fresh IdGenerator id as its request code, so repeated downloads do not reuse
			// an earlier one.
			case 11:
				if (this.playlist != null) {
					AudioItem entry = this.playlist.getItem(index);

					if ((entry != null) && (entry.isDownloadable()) && (!entry.trackType.isLiveStream())) {

						int notifyId = IdGenerator.nextId();
						Playlist itemPlaylist = this.playlist;
						String title = entry.title;
						Intent action = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY", null, this, AudioService.class);
						action.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", index);
						action.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
						if (itemPlaylist != null) {
							action.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID", itemPlaylist.id);
						}
						action.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX", Audio591621_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty())) {
							action.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", title);
						}
						Intent loadPlaylist = Audio591621_PlaylistManager.createLoadIntent(this, "Audio591621_playlist.json");
						int loadPlaylistId = IdGenerator.nextId();
						PendingIntent loadPlaylistPI = PendingIntent.getService(this, loadPlaylistId, loadPlaylist, 0);
						action.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPI);
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, notifyId, action, 0);
						if (pendingPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carrying the same uri and autoplay extras starts the service.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(entry.uri, false, true, pendingPlayIntent);
						} else {
							intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", entry.uri);
							intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
							intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			// Download without autoplay, under the same downloadable and not-live checks as group
			// 11.
			case 12:
				if (this.playlist != null) {
					AudioItem entry = this.playlist.getItem(index);
					if ((entry != null) && (entry.isDownloadable()) && (!entry.trackType.isLiveStream())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(entry.uri);
						} else {
							intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", entry.uri);
							intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case 13:
				// Cancelling needs a bound cache service; no intent is sent when it is not bound.
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					AudioItem entry = this.playlist.getItem(index);
					if (entry != null) {
						this.audioCacheService.cancelDownload(entry.uri);
					}
				}
				return true;
			case 14:
			case 15:
				playTrackAt(index);
				break;
			// Pause and stop (17) act only when the service holds this playlist and the index is
			// its current track, so a menu on another row does nothing.
			case 16:
				if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index))) {
					this.audioService.resumePosition = 0;
					this.audioService.setRestartPlayback(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index))) {
					this.audioService.resumePosition = 0;
					this.audioService.setRestartPlayback(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				return true;
			// Restart from the start. For the service's current track it seeks to 0 and also
			// resets the stored cache position; for any other row it only resets the cache
			// position, which needs a bound cache service. The list is redrawn when either
			// happened.
			case 18:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean updated = false;
					if ((this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index))) {
						this.audioService.resumePosition = 0;
						this.audioService.setRestartPlayback(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
						}
						updated = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setPlaybackPosition(this.playlist.getUri(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Deletes through the bound cache service, or with a DELETE intent when it is not
			// bound.
			case 19:
				if (this.playlist != null) {
					AudioItem entry = this.playlist.getItem(index);
					if (entry != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(entry.uri);
						} else {
							intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", entry.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the cases that break: a started download (11) and play (14, 15).
		getEventKey();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Both fields are stored first because the dialog callbacks and onRequestPermissionsResult
	 * read them later. If already granted, the sound is set at once and the fields are cleared. If
	 * Android asks for a rationale, a dialog explains first and OK triggers the request; otherwise
	 * the request is made directly. A checkSelfPermission result of 0 is PERMISSION_GRANTED.
	 */
	private void requestStoragePermission(int permissionRequestCode, int pendingPlaylistIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingPlaylistIndex = pendingPlaylistIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; the
							// negative button and any other value drop the pending request.
							case -1:
								ActivityCompat.requestPermissions(Audio591621.this, new String[]{
										"android.permission.WRITE_EXTERNAL_STORAGE"
								}, Audio591621.this.permissionRequestCode);
								break;
							case -2:
							default:
								Audio591621.this.permissionRequestCode = -1;
								Audio591621.this.pendingPlaylistIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio591621.this.permissionRequestCode = -1;
						Audio591621.this.pendingPlaylistIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						"android.permission.WRITE_EXTERNAL_STORAGE"
				}, permissionRequestCode);
			}
		} else {
			// Request code 3 maps to type 4, the alarm type; any other code just falls through to
			// the reset.
			switch (permissionRequestCode) {
				case 1:
					setRingtoneFromItem(pendingPlaylistIndex, 1);
					break;
				case 2:
					setRingtoneFromItem(pendingPlaylistIndex, 2);
					break;
				case 3:
					setRingtoneFromItem(pendingPlaylistIndex, 4);
			}

			this.permissionRequestCode = -1;
			this.pendingPlaylistIndex = -1;
		}
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks up from there and moves on to the storage permission step.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingPlaylistIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.pendingPlaylistIndex = pendingPlaylistIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:" + getPackageName()));
						Audio591621.this.startActivityForResult(intent, 50);
						break;
					case -2:
					default:
						Audio591621.this.permissionRequestCode = -1;
						Audio591621.this.pendingPlaylistIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio591621.this.permissionRequestCode = -1;
				Audio591621.this.pendingPlaylistIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * cancelling with back goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play hands the service this playlist and its current index, or 0 with no playlist, with
	 * player type 0. Prev and next send service actions only when the service holds this playlist;
	 * otherwise they just move the local cursor and redraw the list. Shuffle toggles between two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent = null;
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", index);
					intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.SequenceMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.SequenceMode.SEQUENTIAL) {
					setShuffleMode(Playlist.SequenceMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.SequenceMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
			}
		}
	}

	/**
	 * Stored preference first, defaulting to OFF, so the later fallbacks run only when no
	 * preferences object is returned. Enum.valueOf throws if the stored name matches no RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode: preference (default SEQUENTIAL), then the local
	 * playlist, then the service, then SEQUENTIAL. An unknown stored name makes valueOf throw.
	 */
	private Playlist.SequenceMode getPlaylistMode() {
		Playlist.SequenceMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.SequenceMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.SequenceMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.sequenceMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getSequenceMode();
			} else {
				shuffleMode = Playlist.SequenceMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Sets the mode on the local playlist, shuffling it for SHUFFLE, and then on the service's
	 * playlist. The service's list is reshuffled only when its order differs from the local one,
	 * so an instance shared with this screen is not shuffled twice. The mode is then committed to
	 * preferences, and a toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.SequenceMode shuffleMode, String toastMsg) {
		if (this.playlist != null) {
			this.playlist.sequenceMode = shuffleMode;
			if (shuffleMode == Playlist.SequenceMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist pl = null;
		if (this.audioService != null) {
			pl = this.audioService.getPlaylist();
		}
		if (pl != null) {
			pl.sequenceMode = shuffleMode;
			if ((shuffleMode == Playlist.SequenceMode.SHUFFLE) && ((this.playlist != null) ? !pl.hasSameOrder(this.playlist) : true)) {
				pl.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0))
			showToast(toastMsg);
	}

	/**
	 * SEQUENTIAL resets the shuffle drawable and tints it with the secondary color. SHUFFLE keeps
	 * the drawable and tints it with the primary color. The view is optional.
	 */
	private void updateShuffleIcon(Playlist.SequenceMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = this.secondaryColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				case SHUFFLE:
					color = this.primaryColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The order is service, local playlist, icon, then stored preference; the menu paths pass a
	 * null message, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0))
			showToast(toastMsg);
	}

	/**
	 * OFF uses the plain repeat drawable in the secondary color. ONE_TRACK switches to the
	 * repeat-one drawable and ALL_TRACKS back to the plain one, both ending in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = this.secondaryColor;
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.primaryColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no color was supplied, so the controls keep their background. The
	 * text color is passed on, and applyColorTheme treats -1 there as a request to use the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null) {
				music_controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	/**
	 * The primary color comes from the argument, or from the toolbar theme's text color when the
	 * argument is -1. The secondary color starts equal to it and is replaced by the theme's
	 * secondary text color when a toolbar theme resolves. Playback buttons, title and times take
	 * the primary color; the shuffle and repeat indicators take the secondary color until their
	 * update methods tint them again.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
			}
		} else {
			this.primaryColor = color;
		}
		this.secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.primaryColor);
		}
		TextView trackTimeView = (TextView) findViewById(R.id.time_current);
		if (trackTimeView != null) {
			trackTimeView.setTextColor(this.primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.primaryColor);
		}
	}
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the grant now exists and a request is still pending, it continues to the storage permission
	 * step; otherwise the pending request is dropped. Every result also reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((this.permissionRequestCode != -1) && (this.pendingPlaylistIndex != -1)) {
					requestStoragePermission(this.permissionRequestCode, this.pendingPlaylistIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.pendingPlaylistIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults array comes from an interrupted request, and 0 means granted. The
	 * pending index is read before both fields are reset at the end, and the reset also runs for
	 * codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					setRingtoneFromItem(this.pendingPlaylistIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					setRingtoneFromItem(this.pendingPlaylistIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == 0)) {
					setRingtoneFromItem(this.pendingPlaylistIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.permissionRequestCode = -1;
		this.pendingPlaylistIndex = -1;
	}

	/**
	 * The share item is forced onto the toolbar or removed. The refresh item is kept only when
	 * needRefreshAction is set, and is stored so startRefreshAnimation can expand it; an animation
	 * requested before the menu existed (progressPending) starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Refresh saves list state, then asks the manager to rebuild the playlist. The repeat items
	 * count as handled only with a playlist, and the shuffle items never set handled, so the
	 * superclass also sees them. Stop counts as handled even without a service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String text = "";
				// Share text prefers the service's now-playing text once the service is prepared,
				// skipping the no_track placeholder and appending the uri for web items. Otherwise
				// it uses the local current item, and finally "listening to" plus the app name.
				if ((this.audioService != null) && (this.audioService.isPrepared())) {
					String title = this.audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isWebUrl())) {
						if (text.length() > 0)
							text = text + " ";
						text += currentItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					text = buildTrackLabel(this.playlist.getCurrentItem());
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				Playlist.SequenceMode shuffleMode = Playlist.SequenceMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.SequenceMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Checks the radio item for the stored modes each time the menu opens, so the submenus match
	 * whatever the buttons last saved.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(getPlaylistMode() == Playlist.SequenceMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
					shuffleItem.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
				}

				MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null)
					repeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track-info view is inflated here and kept in trackInfoView, because onPrepareDialog
	 * fills it each time the dialog shows. Cancelling the progress dialog stops a running fetch
	 * and removes the dialog, so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DLG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.audio_context_menu_track_info);
				builder.setView(this.trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Audio591621.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio591621.this.showingTrackInfo = false;
					}
				});
				return builder.create();
			case DLG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio591621.this.trackInfoTask != null) {
							Audio591621.this.trackInfoTask.cancel(true);
							Audio591621.this.trackInfoTask = null;
							Audio591621.this.pendingTrackInfoItem = null;
							Audio591621.this.removeDialog(DLG_GETTING_INFO);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * DLG_TRACK_INFO fills the track-info view from the trackInfo fields. DLG_GETTING_INFO starts
	 * the metadata fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The views are filled only while showingTrackInfo is set and the view exists.
		if (id == DLG_TRACK_INFO) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows the track_has_no_title string.
					String title = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, divider and text together or
				// hides all three.
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout has measured the
						// description. The offset was reset to 0 by showTrackInfo or restored from
						// saved state.
						final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, Audio591621.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else {
			AudioItem item;
			boolean isStream;
			// Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
			// case empty metadata is shown at once. Other tracks read tags from an asset
			// descriptor or from the file uri. A null pending item posts Audio591621ToastTask.
			if (id == DLG_GETTING_INFO) {
				item = this.pendingTrackInfoItem;
				if (item != null) {
					isStream = item.trackType.isLiveStream();
					if (isStream) {
						if (!differsFromLastBadHtml(item.uri)) {
							showTrackInfo(item, StreamMetadata.empty());
						} else {
							this.pendingTrackInfoItem = item;
							MetadataFetchTask.ResultListener listener = new Audio591621LoadCallback(this, item);
							MetadataFetchTask streamTask = new MetadataFetchTask(listener);
							this.trackInfoTask = streamTask;
							streamTask.execute(new String[]{
									item.uri
							});
						}
					} else {
						this.pendingTrackInfoItem = item;
						TrackInfoCallback listener = new Audio591621TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							this.trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								// Rebuilt while its list still loads, the screen has no folder yet: no asset is found
								if (this.playlist == null) {
									// FileNotFoundException is an IOException, so this lands in
									// the same catch block as an asset that fails to open.
									throw new FileNotFoundException("No playlist folder yet");
								}
								String folder = this.playlist.folder;
								String path;
								// Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
								// empty folder gives "a.mp3".
								if ((folder != null) && (!"".equals(folder))) {
									path = folder + "/" + uri;
								} else {
									path = uri;
								}
								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });

							} catch (IOException e) {
								e.printStackTrace();
								// On failure the fetch state is cleared and
								// Audio591621ShowInfoTask is posted to the handler for this item.
								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;
								if (this.handler != null)
									this.handler.post(new Audio591621ShowInfoTask(this, item));

							}

						} else {
							FileMetadataTask loadTask = new FileMetadataTask(listener);
							this.trackInfoTask = loadTask;
							loadTask.execute(new String[]{
									item.uri
							});
						}
					}
				} else {
					if (this.handler != null)
						this.handler.post(new Audio591621ToastTask(this));
				}
			}
		}
	}

	/**
	 * The fetch fields are cleared at once. The dialog work is posted to the handler, which was
	 * created with the activity on the main thread, so it runs there: it removes the progress
	 * dialog, fills the trackInfo fields, resets the scroll and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata trackData) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio591621.this.removeDialog(DLG_GETTING_INFO);

					Audio591621.setTrackInfo(Audio591621.this, item, trackData);
					Audio591621.this.trackInfoScrollY = 0;
					Audio591621.this.showingTrackInfo = true;
					Audio591621.this.showDialog(DLG_TRACK_INFO);
					Audio591621.this.differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Artist, album and year are always empty here, so their rows stay hidden. The listener block
	 * is built only from non-empty StreamMetadata, and this is checked by reference against
	 * StreamMetadata.empty().
	 */
	private static void setTrackInfo(Audio591621 activity, AudioItem item, StreamMetadata trackData) {
		String artist = "";
		String album = "";
		String title = "";
		String year = "";
		String shoutcast = "";
		if ((trackData != null) && (trackData != StreamMetadata.empty())) {
			// Example: item title "Radio" with song "Tune" gives "Radio", two line separators,
			// then "Tune". The stream block lists online or offline status (any non-zero
			// streamStatus counts as online), current and unique listeners, peak, maximum and
			// bitrate, one per line.
			String lineSeparator = System.getProperty("line.separator");
			String onlineStr = activity.getString(trackData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			title = item.title;
			if (trackData.getSongTitle().length() > 0) {
				title = title + lineSeparator + lineSeparator + trackData.getSongTitle();
			}
			shoutcast = onlineStr;
			shoutcast = shoutcast + lineSeparator + activity.getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
			shoutcast = shoutcast + lineSeparator + activity.getString(R.string.metadata_peak_listeners, trackData.peakListeners);
			shoutcast = shoutcast + lineSeparator + activity.getString(R.string.metadata_max_listeners, trackData.maxListeners);
			shoutcast = shoutcast + lineSeparator + activity.getString(R.string.metadata_bitrate, trackData.bitrate);
		} else {
			title = item.title;
		}
		activity.trackInfoTitle = title;
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoDescription = item.description;
	}

	/**
	 * False for a null uri or one equal to lastBadHtml; while lastBadHtml is null, any non-null
	 * uri counts as different.
	 */
	private boolean differsFromLastBadHtml(String uri) {
		return (uri != null) && (!uri.equals(this.lastBadHtml));
	}

	/**
	 * Runs during a configuration change before the activity is destroyed; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * True whenever the service holds a playlist with the same content as this screen's, whether
	 * or not it is actually playing; callers check the playing state separately.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSame(this.audioService.getPlaylist()));
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this screen's playlist,
	 * play in every other case. The buttons are looked up once and kept.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean showPause = (isPlaying) && (isCurrentPlaylistPlaying());
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Restores VISIBLE so a blink does not leave the time hidden; nothing happens if the time view
	 * was never looked up.
	 */
	private void stopBlinkTimer() {
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds with the START action and player type 0 unless a bind is already done or under way,
	 * and binds the cache service if it is not bound. Each receiver is created and registered only
	 * when its field is null, and onStop unregisters it and nulls the field. The final refresh
	 * shows the idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlaybackMode(this);
		if ((!this.serviceBound) && (!this.serviceBindRequested)) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackControls();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving. The sync task is
	 * cancelled, both services are unbound, all receivers are unregistered and the cached views
	 * are dropped so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ((this.playlistExpandable) && (!Audio591621_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (this.serviceBound || this.serviceBindRequested) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Only expandable playlists react. An EXPANDED status starts a new expansion, and SAVED
	 * reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio591621_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The scroll offset is read live from the dialog's scroll view only while track info is
	 * showing. The "LastBad7Html" key must match the one onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels any metadata fetch still running and drops the pending item and service reference
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * recyclerView and its layout manager are set up before any playlist work, because
	 * refreshAdapter and playTrackAt use them. Saved state is restored next, then the auto-play
	 * extra is read, and only then is the playlist either requested from the manager or built from
	 * resources. The theme colors are applied last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio591621_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the root id of the inflated layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1)
			this.appNameResId = AppInfo.getDefaultId(this);
		// True if either dialog was up before recreation. A load made in that case passes 0 as the
		// maximum age instead of one day.
		boolean dialogShown = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			dialogShown = this.showingTrackInfo;
		}
		if (savedInstanceState != null) {
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
			dialogShown = this.pendingTrackInfoItem != null ? true : dialogShown;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTrackTitle(this.statusText);
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.refreshPending = false;
		// While the manager is already loading (for example after recreation mid-load), no new
		// request is sent. On a fresh start only the expandable flags are recomputed, and a
		// running expansion resumes the refresh animation.
		if (!Audio591621_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio591621_track_types, R.array.Audio591621_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if ((this.showingTrackInfo) || (dialogShown)) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the stored modes, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio591621/playlist_1030964_879380_591621";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio591621_track_files, R.array.Audio591621_track_titles, R.array.Audio591621_track_descriptions, R.array.Audio591621_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.sequenceMode = getPlaylistMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				this.playlist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio591621_track_types, R.array.Audio591621_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio591621_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		applyColorTheme(-1);
	}

	/**
	 * The menu item may not exist yet; progressPending then remembers the request, and
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressPending = false;
		} else
			this.progressPending = true;
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressPending = false;
	}

	/**
	 * Repeat and shuffle modes live in this named file, not in the activity preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * If the TelephonyManager is null, the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Looks the view up once and keeps it, like setCurrentTimeText.
	 */
	private void setTotalTimeText(String timeStr) {
		if (this.totalTimeView == null) {
			this.totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeStr);
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. When the service
	 * holds this playlist, the bar is enabled and, once the service is prepared, gets the duration
	 * as its maximum and the position as its progress. The title is replaced only when none is
	 * cached or it shows no_track, and the once-a-second updater starts if playing. Otherwise the
	 * controls are reset to an idle state and the list is redrawn.
	 */
	private void refreshPlaybackControls() {
		this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (this.seekBar != null) {
			if ((this.audioService != null) && (isCurrentPlaylistPlaying())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					int seekMax = this.audioService.getDuration();
					this.seekBar.setMax(seekMax);
					if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int seekPosition = this.audioService.getCurrentPosition();
					String seekPositionStr = "";
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						seekPositionStr = formatTimeText(seekPosition);
					} else {
						this.seekBar.setProgress(0);
						seekPositionStr = "0:00";
					}
					setCurrentTimeText(seekPositionStr);
					int totalTime = this.audioService.getDuration();
					// A duration of -1 means none is known, and the total shows 0:00.
					String totalTimeStr = totalTime != -1 ? formatTimeText(totalTime) : "0:00";
					setTotalTimeText(totalTimeStr);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags move playback, and only for this screen's playlist; the
						// time text follows the thumb in both cases.
						if ((fromUser) && (Audio591621.this.audioService != null)) {
							if (Audio591621.this.isCurrentPlaylistPlaying()) {
								Audio591621.this.audioService.seekTo(progress);
							}
							Audio591621.this.setCurrentTimeText(Audio591621.formatTimeText(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinkTimer();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * List position and player state are saved on every pause, so refreshAdapter can restore the
	 * scroll later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.configChanging = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, plus the
	 * playlist's player state name and current index, in the activity preferences. commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		int position;
		if (this.layoutManager != null) {
			position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once and later only given the new playlist, then the saved
	 * "listIndex" scroll is restored. With a service, pending auto-play plays only when the
	 * service is stopped, or paused on a different playlist; a playing service, or one paused on
	 * the same list, is left alone.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591621));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean isSame = this.playlist.isSame(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					playTrackAt(this.autoPlayTrack);
				} else if ((!this.audioService.isPaused()) || (isSame)) {
				} else {
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.refreshPending) {
					// Without a pending refresh nothing more is done and the flags stay as they
					// are.
					return;
				}
				boolean isSame = this.playlist.isSame(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					playTrackAt(0);
				} else if ((!this.audioService.isPaused()) || (isSame)) {
				} else {
					playTrackAt(0);
				}
			}
			this.refreshPending = false;
		}
	}

	/**
	 * The manager's current playlist is set to a new one carrying path and modes before EXPAND
	 * starts. The intent carries the resource array ids and file name and asks for a save
	 * afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which is only
	 * received between onStart and onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591621_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio591621/playlist_1030964_879380_591621";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.sequenceMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio591621_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591621_track_files);
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591621_track_titles);
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591621_track_descriptions);
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591621_track_types);
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591621_playlist.json");
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * start an expansion instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.action.LOAD", null, this, Audio591621_PlaylistManager.class);
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591621_playlist.json");
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.action.SAVE", null, this, Audio591621_PlaylistManager.class);
		intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591621_playlist.json");
		// The playlist to save is passed through the manager's static slot before the SAVE intent
		// starts.
		Audio591621_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the layout has no title view, so saved state and later
	 * comparisons still see the text.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Maps 1, 2 and 4 to label strings and throws for anything else; callers map permission code 3
	 * to type 4 before calling setRingtoneFromItem.
	 */
	private String getRingtoneTypeLabel(int type) {
		int labelId;
		switch (type) {
			case 1:
				labelId = R.string.ringtone;
				break;
			case 2:
				labelId = R.string.notification_sound;
				break;
			case 4:
				labelId = R.string.alarm_sound;
				break;
			case 3:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Broadcasts are ignored unless the service holds this screen's playlist. State changes drive
	 * the play and pause buttons, the seek bar, the blinking and the title, and the list is
	 * redrawn after each one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio591621.this.isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
				intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra names no AudioService.PlayerState.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the pause button, stops blinking and rewinds the bar and
					// time to zero.
					case Preparing:
						if (Audio591621.this.audioService != null) {
							Audio591621.this.setTrackTitle(Audio591621.this.audioService.getNowPlayingText());
						}
						Audio591621.this.updatePlayPauseVisibility(true);
						Audio591621.this.stopBlinkTimer();
						if (Audio591621.this.seekBar != null) {
							Audio591621.this.seekBar.setProgress(0);
						}
						Audio591621.this.setCurrentTimeText("0:00");
						break;
					// Stopped rewinds the bar and time, shows play and blanks the title unless it
					// already shows no_track.
					case Stopped:
						if (Audio591621.this.seekBar == null) {
							Audio591621.this.seekBar = (SeekBar) Audio591621.this.findViewById(R.id.seekbar);
						}
						if (Audio591621.this.seekBar != null) {
							Audio591621.this.seekBar.setProgress(0);
						}
						Audio591621.this.setCurrentTimeText("0:00");
						Audio591621.this.updatePlayPauseVisibility(false);
						Audio591621.this.stopBlinkTimer();
						if ((Audio591621.this.statusText != null) && (!Audio591621.this.statusText.equals(Audio591621.this.getString(R.string.no_track)))) {
							Audio591621.this.setTrackTitle("");
						}
						break;
					case Playing:
						Audio591621.this.refreshPlaybackControls();
						Audio591621.this.updatePlayPauseVisibility(true);
						Audio591621.this.stopBlinkTimer();
						break;
					case Paused:
						// Paused shows play and starts the blinking time.
						Audio591621.this.updatePlayPauseVisibility(false);
						if (Audio591621.this.blinkTimer != null) {
							Audio591621.this.blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = Audio591621.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
				// Updated only if the seek bar was already found; the extra defaults to 0.
				if (Audio591621.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
					Audio591621.this.seekBar.setProgress(seekPosition);
					Audio591621.this.setCurrentTimeText(Audio591621.formatTimeText(seekPosition));
				}
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, any other text is
				// blanked instead, unless the title already reads no_track.
				String nowPlayingText = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = Audio591621.this.getString(R.string.no_track);
				} else if ((Audio591621.this.audioService != null) && (Audio591621.this.audioService.getState() == AudioService.PlayerState.Stopped)) {
					if ((Audio591621.this.statusText != null) && (!Audio591621.this.statusText.equals(Audio591621.this.getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				Audio591621.this.setTrackTitle(nowPlayingText);
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
				if (errorText != null) {
					Audio591621.this.setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR".equals(action))
					;
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, sync it with the
	 * service and redraw. NOT_LOADED starts an expansion. Among errors only ERROR_EXPANDING stops
	 * the refresh animation, and valueOf throws for a status name that matches no PlaylistStatus.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean preserveAutoPlay = false;
			if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// preserveAutoPlay is true when a service exists and holds either no playlist or
				// one with the same content as the current screen list, computed before the list
				// is replaced. Example: a service playing another playlist gives false, so it
				// keeps its own list here.
				preserveAutoPlay = !((Audio591621.this.audioService == null) || ((Audio591621.this.audioService.getPlaylist() != null) && (!Audio591621.this.audioService.getPlaylist().isSame(Audio591621.this.playlist))));
				Playlist.RepeatMode repeatMode = Audio591621.this.getRepeatMode();
				Playlist.SequenceMode shuffleMode = Audio591621.this.getPlaylistMode();
				Playlist pl = Audio591621_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					Audio591621.this.playlist = pl;
					Audio591621.this.playlist.repeatMode = repeatMode;
					Audio591621.this.playlist.sequenceMode = shuffleMode;
					Audio591621.syncPlaylist(Audio591621.this, Audio591621.this.playlist);
					Audio591621.this.refreshAdapter();
					Audio591621.this.updateShuffleIcon(Audio591621.this.getPlaylistMode());
					Audio591621.this.updateRepeatIcon(Audio591621.this.getRepeatMode());
					// A freshly loaded list is saved again, then the controls are redrawn and
					// blinking resumes if this list is paused.
					Audio591621.this.savePlaylist();
					if (preserveAutoPlay) {
						Audio591621.this.audioService.setPlaylist(Audio591621.this.playlist);
						Audio591621.this.audioService.resumePosition = 0;
					}
					Audio591621.this.refreshPlaybackControls();
					if ((Audio591621.this.audioService != null) && (Audio591621.this.isCurrentPlaylistPlaying())) {
						if (Audio591621.this.audioService.getState() == AudioService.PlayerState.Paused) {
							if (Audio591621.this.blinkTimer != null)
								Audio591621.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio591621.this.expandPlaylist();
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				preserveAutoPlay = !((Audio591621.this.audioService == null) || ((Audio591621.this.audioService.getPlaylist() != null) && (!Audio591621.this.audioService.getPlaylist().isSame(Audio591621.this.playlist))));
				Playlist.RepeatMode repeatMode = Audio591621.this.getRepeatMode();
				Playlist.SequenceMode shuffleMode = Audio591621.this.getPlaylistMode();
				Playlist pl = Audio591621_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					Audio591621.this.playlist = pl;
					Audio591621.this.playlist.repeatMode = repeatMode;
					Audio591621.this.playlist.sequenceMode = shuffleMode;
					Audio591621.syncPlaylist(Audio591621.this, Audio591621.this.playlist);
					Audio591621.this.refreshAdapter();
					Audio591621.this.updateShuffleIcon(Audio591621.this.getPlaylistMode());
					Audio591621.this.updateRepeatIcon(Audio591621.this.getRepeatMode());
					if (preserveAutoPlay) {
						Audio591621.this.audioService.setPlaylist(Audio591621.this.playlist);
						Audio591621.this.audioService.resumePosition = 0;
					}
				}
				// The animation stops even when the manager has no playlist.
				Audio591621.this.stopRefreshAnimation();
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591621.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							Audio591621.this.stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands newPlaylist to the service, and keeps the service's current track if the new list has
	 * the same content. Nothing happens unless both the service and newPlaylist are non-null. When
	 * they are, the service always ends up holding newPlaylist, with resumePosition reset to 0.
	 */
	static void syncPlaylist(Audio591621 activity, Playlist newPlaylist) {
		if ((activity.audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = activity.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Playlist.refreshIds runs before the comparisons below.
				Playlist.refreshIds();
				// When the service's list is not equal to the screen's current one, it must at
				// least have the same content as newPlaylist; otherwise the method returns before
				// setPlaylist and the service keeps its own list.
				if (!currentPlaylist.equals(activity.playlist)) {
					if (!currentPlaylist.isSame(newPlaylist))
						return;
					// The service list's current index is trusted only if it points at the
					// service's current item. Otherwise the item is searched in newPlaylist, first
					// as an item and then by uri. Example: the current item at index 3 of the old
					// list and at index 5 of the new list gives 5.
					int index = currentPlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(currentPlaylist.getItem(index), activity.audioService.getCurrentItem()))) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state so the adapter shows the
				// right status.
				newPlaylist.playerState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.resumePosition = 0;
		}
	}


	/**
	 * Runs on a worker thread and reads the activity's fields directly; it returns whether any
	 * cache entry changed, and onPostExecute then redraws the list. Each loop checks isCancelled
	 * per item, so onStop's cancel stops it between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio591621 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
				// Holds CachePrefs.isCacheEnabled(), which gates whether a cached file still
				// counts as cached.
				boolean isWifiConnectionAvailable = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean isSamePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
					// AudioItem.none() stands in when the service is on another playlist, so
					// isCurrentItem stays false for every row.
					AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
					int n = this.activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (this.activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								boolean verifyDownload;
								// A cached entry stays cached only while caching is enabled and
								// its file exists. Otherwise it is marked uncached.
								if (cacheItem.cached) {
									verifyDownload = (isWifiConnectionAvailable) && (Audio591621.isCachedFile(this.activity, cacheItem.fileName));
									if (!verifyDownload) {
										this.activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is promoted to cached under the same
									// cache and file test. Otherwise it is reset to NONE, which
									// clears the DOWNLOADED mark.
									verifyDownload = (isWifiConnectionAvailable) && (Audio591621.isCachedFile(this.activity, cacheItem.fileName));
									if (verifyDownload)
										this.activity.audioCacheService.setCached(uri, true);
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// When auto-download is on, a QUEUED entry whose item is
								// downloadable and not live starts downloading.
								if ((autoDownloadEnabled) && (status == CacheItem.CacheState.QUEUED)) {
									if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
										this.activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									boolean halt = !isSamePlaylist;
									if (!halt)
										halt = !isCurrentItem;
									if (halt) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused; a stopped service leaves its mark
							// alone.
							if ((isSamePlaylist) && (isCurrentItem)) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming())
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the cached and DOWNLOADED checks run; no
					// download or playing state is touched.
					int n = this.activity.playlist.size();
					for (int i = 0; (i < n) && (!isCancelled()); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								boolean flag;
								if (cacheItem.cached) {
									flag = (isWifiConnectionAvailable) && (Audio591621.isCachedFile(this.activity, cacheItem.fileName));
									// A cached entry whose file is still valid needs no change, so
									// the loop moves to the next item.
									if (flag)
										continue;
									this.activity.audioCacheService.setCached(uri, false);
									changed = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									flag = (isWifiConnectionAvailable) && (Audio591621.isCachedFile(this.activity, cacheItem.fileName));
									if (flag)
										this.activity.audioCacheService.setCached(uri, true);
									else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only if the task was not cancelled and something changed.
			Boolean changed = (Boolean) result;
			if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapterFromView = this.activity.recyclerView.getAdapter();
				if (adapterFromView != null)
					adapterFromView.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
