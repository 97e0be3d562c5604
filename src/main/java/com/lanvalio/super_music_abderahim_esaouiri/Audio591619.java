package com.lanvalio.super_music_abderahim_esaouiri;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/** Audio player activity showing the track list and the playback controls. */
public class Audio591619 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable() asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * These request codes do double duty: they are passed to the permission APIs and also select
     * the sound type in setSoundWithPermission() and onRequestPermissionsResult(), so each code
     * must keep mapping to exactly one RingtoneManager type.
     */
    private static final int REQUEST_EXTERNAL_RINGTONE_0 = 1;
    private static final int REQUEST_EXTERNAL_NOTIFICATION_0 = 2;
    private static final int REQUEST_EXTERNAL_ALARM_0 = 3;

    /**
     * The sound action waiting for a permission, as a request code and a playlist index; -1 means
     * nothing is pending. Both are set before a permission prompt or a trip to system settings and
     * are reset to -1 once the result arrives or the user declines or cancels.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult() matches it to resume
     * the pending sound action.
     */
    private static final int WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for showDialog() and removeDialog(). DIALOG_GET_INFO is the progress dialog whose
     * onPrepareDialog() starts the metadata load; DIALOG_INFO shows the loaded result.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_GET_INFO = 3;

    /**
     * Keys in this activity's own getPreferences() file. savePlaybackState() writes all three;
     * refreshList() reads back the list index to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * PLAYLIST_FILENAME is the one file name given to the playlist manager for save, load and
     * expand, and inside the download auto-play load intent; CACHE_FILENAME is what the cache
     * service is asked to load once it connects.
     */
    private static final String PLAYLIST_FILENAME = "Audio591619_playlist.json";
    private static final String CACHE_FILENAME = "Audio591619_cache.dat";

    /** Task used to load a track's metadata. */
    MetadataTask trackInfoTask;
    /**
     * Text shown by the track info dialog. showTrackInfo() fills these, onPrepareDialog() copies
     * them into the views, and they travel through the saved-instance bundle so the dialog can be
     * rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState() and
     * reapplied by onPrepareDialog() after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo() until the info dialog's OK button or cancel clears it. onCreate()
     * also reads it to decide whether a day-old saved playlist may be reused.
     */
    boolean showingTrackInfo;
    /**
     * Stream url compared by isHtmlChanged(); when a live stream's uri equals it, no metadata
     * fetch is started and the dialog shows empty metadata. Declared volatile so a write on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info was requested from the context menu. onPrepareDialog() for DIALOG_GET_INFO
     * reads it to start a load; it is saved in the bundle so a recreated activity can restart the
     * request, and its presence on restore counts as track info being shown.
     */
    AudioItem pendingTrackItem;

    /**
     * Toolbar swatch background most recently reported to onToolbarSwatchReady(), also painted on
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle(), even when no title view was found. Several checks
     * compare it with the no_track string to tell a real title from the idle text, and it is saved
     * and restored with the instance state.
     */
    private String statusText;
    /**
     * Resource id of the app name used for share fallbacks; -1 until onCreate() fills in the
     * default.
     */
    int appNameResId = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart().
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * True when the track arrays make the playlist come from the playlist manager (a saved file or
     * an expansion) instead of being built in onCreate(). It drives saving in onStop(), reloading
     * in onRestart(), and is kept across recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList() or service connection with a bound service starts track 0.
     * onCreate() clears it, so only code that sets it again can trigger that path.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance, that is during a configuration
     * change, and cleared again in onPause().
     */
    private boolean retainingInstance;

    /**
     * Null until audioServiceConnection delivers the service. serviceBinding is true between
     * bindService() and the connection callback, serviceBound after it; onStart() checks both so
     * it does not bind twice, and onStop() unbinds if either is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null only while registered, between onStart() and onStop();
     * onStart() creates and registers a receiver only when its field is null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager used to register and unregister all three receivers; obtained first
     * thing in onCreate() so onStart() can use it.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * XOR on the alpha byte: 0xFFFFFFFF ^ 0x20000000 = 0xDFFFFFFF, a slightly translucent white.
     * Both colours keep this value until applyToolbarTheme() replaces them from the toolbar theme
     * or a swatch.
     */
    private int primaryColor = Color.WHITE ^ 0x20000000;
    private int secondaryColor = Color.WHITE ^ 0x20000000;

    /**
     * Feature switches, all starting true. They decide which long-press entries
     * onCreateTrackContextMenu() adds and whether the share action stays in the options menu;
     * onContextItemSelected() checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the blink runnable applies next; flipped on each run.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Set when the cache service connects and read by CacheSyncTask, the download actions and
     * rewind. When it is null, the download, queue and delete actions fall back to sending intents
     * to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheListener infoLoader;
    /**
     * True from the cache connection callback until onStop() unbinds or the service disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * Null while the playlist manager is still loading or expanding. It is set by onCreate() for
     * resource playlists, by PlaylistManagerReceiver for managed ones, and may be swapped for the
     * service's own instance in onServiceConnected().
     */
    private Playlist playlist;

    /**
     * Started each time the cache service connects and cancelled in onStop(), so it does not keep
     * running after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info view shared between onCreateDialog() and onPrepareDialog()
    private View trackInfoView;
    /**
     * Refresh action item, kept only when the menu was built with needRefreshAction; start and
     * stop of the refresh animation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation that was requested before the menu item existed. onCreateOptionsMenu()
     * replays it, and it is saved in the bundle so a recreated activity resumes the animation.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Track to start as soon as both a playlist and the service are ready, read from the launching
     * intent's "AutoPlayTrack" extra; -1 means none, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation recorded at creation.
     */
    private int displayRotation = -1;

    /** Handler used to post UI updates. */
    private final Handler handler = new Handler();

    /** Toggles the visibility of the current time view on every tick. */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        // Runs on each blink tick; because the flag flips after being applied, successive runs
        // alternate between visible and invisible.
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime(), so a tick before that
            // lookup does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only the ringtone, notification
     * and alarm types are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Called when the activity is first created.
     * @param savedInstanceState Bundle containing data most recently supplied in onSaveInstanceState(Bundle), or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be in place after this call, because every findViewById() below depends
        // on it.
        super.onCreate(savedInstanceState);

        // Fetched before anything else so onStart() can register receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set custom toolbar title
        setToolbarTitle(R.string.Audio591619_activity_title);

        // The controls arrive through a ViewStub. NO_ID keeps the inflated root's own id instead
        // of assigning a new one; if inflation yields nothing the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Setup Play button.
        if (playButton == null) {
            // Each button is looked up only if not already cached; the stub was just inflated, so
            // the controls exist by now if the layout has them.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Setup Pause button.
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Setup prev button.
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Setup next button
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Setup shuffle mode button.
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Setup repeat mode button.
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup recycler view.
        recyclerView = findViewById(R.id.recycler);
        // Row height is fixed, which lets the RecyclerView skip re-measuring itself when the
        // adapter content changes.
        recyclerView.setHasFixedSize(true);

        // Setup recycler view layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A subclass or earlier code may already have set the id; only the -1 placeholder is
        // replaced.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        // Local copy used only for the max-age choice below; it also becomes true when a track
        // info request was in progress at save time.
        boolean isShowingTrackInfo = false;
        // Restores what onSaveInstanceState() wrote; the key names here must stay identical to
        // those written there, including "LastBad7Html".
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending request means the info dialog will be rebuilt, so the cached playlist must
            // not be reloaded with the one-day limit.
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title text directly avoids the no_track placeholder flashing until the
            // service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
              setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the starting track from the Intent if present.
        Intent intent = getIntent();
        // A launching intent may name a track to start; it waits in autoPlayTrack until the
        // service connects or the list is refreshed.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing in onCreate() requests a start-from-track-0; only an explicit AutoPlayTrack
        // extra can auto-play.
        autoPlayPending = false;

        // Unless the playlist manager is already loading or expanding the list
        if (!Audio591619_PlaylistManager.isLoadingOrExpanding(this)) {

            // Decides from the track type and file arrays whether the list must be expanded by the
            // playlist manager or can be built straight from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591619_track_types, R.array.Audio591619_track_files);

            if (playlistExpandable) {
                // Managed playlists get the refresh action so the user can re-expand them.
                needRefreshAction = true;
                // Need to load playlist from saved file
                boolean isMaxAge = (!showingTrackInfo && !isShowingTrackInfo);
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; that limit is passed when no
                // track info is showing or pending, and 0 is passed otherwise.
                long maxAge = (isMaxAge ? (1000 * 60 * 60 * 24) : 0);
                // Loading is asynchronous: the manager answers with PLAYLIST_LOADED, or
                // PLAYLIST_NOT_LOADED, which makes the receiver expand from resources instead.
                loadPlaylist(maxAge);
            } else {

                // The playlist is populated from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Must match the path set in expandPlaylist(), so both ways of building the
                // playlist produce the same folder.
                expander.path = "Audio591619/playlist_1030964_879380_591619";

                // fromResources() returns the expander to keep using, so the result is reassigned
                // rather than discarded.
                expander = expander.fromResources(this,
                        R.array.Audio591619_track_files,
                        R.array.Audio591619_track_titles,
                        R.array.Audio591619_track_descriptions,
                        R.array.Audio591619_track_types);

                // Modes come from the saved preferences, so a freshly built playlist starts in the
                // user's last chosen shuffle and repeat setting.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.sequenceMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                // Built synchronously, so the adapter can be attached right away; refreshList()
                // also restores the scroll position.
                refreshList();
            }
        } else {
          // While the manager loads or expands, nothing is built or loaded; playlist stays null
          // until PlaylistManagerReceiver sets it. The flags are recomputed only on a fresh start,
          // because a recreated activity restored them from the bundle.
          if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591619_track_types, R.array.Audio591619_track_files);
            needRefreshAction = playlistExpandable;
          }
          // If an expansion is under way, the refresh icon should spin; since the menu usually
          // does not exist yet, this only sets progressRunning for onCreateOptionsMenu() to
          // replay.
          boolean isRefreshRunning = Audio591619_PlaylistManager.isExpanding(this);
          if (isRefreshRunning) {
            startRefreshAnimation();
          }
        }

        // Set the UI volume control stream to MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places the banner in the content ad container; onDelayedAdLoad() repeats the same call
        // later.
        LinearLayout containerLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, containerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
          displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme() to take the colours from the toolbar theme, as no swatch
        // has arrived yet.
        applyToolbarTheme(-1);
    }  // End of onCreate() method

  /**
   * Fills the long click menu of a track.
   * @param menu The context menu being built.
   * @param position The position of this item's holder.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the list position as its item id and the action as its group id;
        // onContextItemSelected() decodes both. An invalid position or missing playlist leaves the
        // menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry is offered only when the row has a real item; otherwise the
                // header falls back to a generic title.
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1-4: ringtone, notification sound, alarm sound, share
            if (ringtoneEnabled && isCellularPhone()) {
                // The ringtone entry requires a device with telephony; setAsSound() checks this
                // again before starting the service.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /** Creates a Dialog according to the argument. */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Legacy managed dialogs: the framework calls this once per id and caches the result until
        // removeDialog(), then calls onPrepareDialog() before every show.
        Dialog dialog;
        switch (dialogId) {

            case DIALOG_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog() fills its text
                // views and onSaveInstanceState() reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Dismissing by OK or by cancel both clear the flag, so a later
                                // recreation does not re-show a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Indeterminate progress shown while a metadata task runs; onPrepareDialog() starts
            // that task when this dialog is shown.
            case DIALOG_GET_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task, forgets the pending item so a
                        // recreated activity does not restart it, and removes the cached dialog so
                        // the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource holds every item; the code below removes those that do not apply.
        MenuInflater inflater = getMenuInflater();

        // Inflate optionsMenu groups from menu resource file.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Filter items
        if (shareMenuEnabled) {
            // When sharing is on, the share item is forced into the action bar with its share
            // icon; when off, it is removed entirely.
            final MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only managed playlists show the refresh item. Its reference is kept for the animation
        // calls, and an animation requested earlier through progressRunning starts now that the
        // item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Checks the menu items matching the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle submenu entry matching the stored mode; any mode other than SEQUENTIAL
        // ticks the "on" entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.SequenceMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the "off" entry, so OFF and any other mode besides ONE_TRACK and
                // ALL_TRACKS tick it.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container used in onCreate() when the base class signals
        // a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout containerLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, containerLayout);
    }

    /** Cancels any running track info task before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        // Cancel any task in process
        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread; the field is cleared so no later
            // code touches the dead task.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here; unbinding has already happened in onStop().
        audioService = null;
        // Always call the superclass
        super.onDestroy();
    }

    /**
     * Called whenever an item in the options menu is selected.
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false means "not handled", in which case the item is passed on to the superclass at the
        // end.
        boolean result = false;

        // Handle all of the possible menu actions.
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // This action shows a message only; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The list position and player state are saved first because the expansion
                // replaces the playlist; the expansion then runs in the playlist manager and
                // reports back through PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Repeat entries act only when a playlist exists; with none, result stays false and
            // the superclass receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Picks share text in order: the service's now-playing text when prepared (skipping
            // the no_track placeholder) plus the web uri of the current item; else the description
            // of the playlist's current track; else a listening_to line with the app name. For
            // example a prepared stream titled Song A with a web uri gives the listening_to text
            // for Song A, a space, then the uri.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += (" ");
                        }
                        shareText += (currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    // Last resort
                    String siteName = AppInfo.getAppName(this, appNameResId);
                    shareText = getString(R.string.listening_to, siteName);
                }

                // Share a track using Android's share API
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }

            // For the shuffle entries result stays false, so after the mode is set the item is
            // also passed to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.SequenceMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.SequenceMode.SHUFFLE, null);
                break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stopping is requested through the service's own stop action rather than a
                    // direct call; nothing happens if the service is not bound.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                result = true;
                break;
            }

            default:
                break;
        }
        if (!result) {

            // Not handled, let the parent class handle it.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll position current for the next
        // refreshList().
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * A color of -1 means "use the toolbar theme's text colour"; any other value, such as a swatch
     * text colour, is used as is. The secondary colour is derived from the theme with the primary
     * as input, or equals the primary when no toolbar theme attribute resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;

        // Resolved again because the branch above may have been skipped when a colour was passed
        // in.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), primaryColor);
        }

        // Primary colour goes to the transport buttons and the title and time texts; the shuffle
        // and repeat indicators get the secondary colour here, and the indicator update methods
        // recolour them by mode afterwards.
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackInfoTextView = findViewById(R.id.track_title);
        if (trackInfoTextView != null) {
            trackInfoTextView.setTextColor(primaryColor);
        }
        trackInfoTextView = findViewById(R.id.time_current);
        if (trackInfoTextView != null) {
            trackInfoTextView.setTextColor(primaryColor);
        }

        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        trackInfoTextView = findViewById(R.id.time_total);
        if (trackInfoTextView != null) {
            trackInfoTextView.setTextColor(primaryColor);
        }
    }

  /**
   * Handles the selection of an item in the "long click" popup menu.
   * @param item Menu item
   * @return If the item was handled.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
        // The position
        int position = item.getItemId();
        // Items added by onCreateTrackContextMenu() carry a list position as their id, so -1 marks
        // an item this screen did not create.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids encode the action: 1 to 4 are sound and share entries and 6 is track info, as
        // added in onCreateTrackContextMenu(); 11 to 19 are download, playback and cache actions
        // that arrive with the same position-as-id scheme.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    // The item is stored before showDialog() because onPrepareDialog() for
                    // DIALOG_GET_INFO reads pendingTrackItem to start the right metadata task.
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingTrackItem = track;
                        // Show the progress dialog
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;

            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // With write-settings access the sound flow goes straight to the storage
                    // permission check; without it, the user is first sent to system settings and
                    // onActivityResult() resumes the same request code and position.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_EXTERNAL_RINGTONE_0, position);
                    } else {
                        setWriteSettingsPermission(REQUEST_EXTERNAL_RINGTONE_0, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_EXTERNAL_NOTIFICATION_0, position);
                    } else {
                        setWriteSettingsPermission(REQUEST_EXTERNAL_NOTIFICATION_0, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_EXTERNAL_ALARM_0, position);
                    } else {
                        setWriteSettingsPermission(REQUEST_EXTERNAL_ALARM_0, position);
                    }
                }
                break;

            // The share intent is built only when the playlist and the item exist; otherwise a
            // toast explains which one is missing and nothing is started.
            case 4:
                // Share
                if (shareTrackEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareText = buildTrackDescription(selectedItem);
                            if (shareText.length() == 0) {
                                // Last resort
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                          Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                      Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and plays it when done. Only downloadable tracks that are not
            // live streams qualify. The PLAY intent is wrapped in a PendingIntent that the cache
            // side fires after the download; it carries the index, playlist id, manager action
            // prefix, optional title and a second PendingIntent that loads the saved playlist
            // file.
            case 11: {
                // Download and play the track when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it
                        // does not match and overwrite another pending intent for the same
                        // service.
                        int notificationId = IdGenerator.nextId();
                        Playlist playlistRef = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null) {
                            playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID",
                                    playlistRef.id);
                        }
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591619_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio591619_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        // Without a PendingIntent there is nothing to fire after the download, so
                        // the action stops with an error toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request,
                        // including the auto-play intent, goes to AudioCacheService as a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12:
                // Queue the track for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Queues the file for download without auto-play, under the same rule as group
                    // 11: downloadable and not a live stream.
                    boolean canCache = (audioItem != null
                        && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream());
                    if (canCache) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for this
            // action.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups simply play the track at the position.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the selected track if it is the current one
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the position is the current track of the very
                    // playlist the service is playing; any other row is ignored.
                    boolean isSelectedPlaying = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (isSelectedPlaying) {
                        // The resume position is reset and restart playback turned off before the
                        // action, the same preparation used whenever this class sends the service
                        // a command that changes the track state.
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stop the selected track if it is the current one
                if (audioService != null && playlist != null) {
                    boolean isSelectedPlaying = (playlist.isSame(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position));
                    if (isSelectedPlaying) {
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Rewind the selected track to the start
                if (audioService != null && playlist != null) {
                    // Rewinds the stored position to 0. For the current track the service also
                    // seeks to 0; for any other track only the cache record is reset, which needs
                    // the cache service. The list is redrawn only when something changed, so rows
                    // show the new position.
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy directly through the bound service, or sends a DELETE intent
            // to AudioCacheService when not bound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the event as consumed, even when a guard skipped the
        // work.
        return true;
    }  // End of onContextItemSelected() method

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // Coming back to a stopped screen refreshes a managed playlist according to the manager's
        // status: EXPANDED re-expands from resources, SAVED reloads the file if no older than a
        // day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). Any other status leaves the playlist as
        // is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591619_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause() clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves the list position and the playback state. */
    private void savePlaybackState() {

        // Save the list index.
        int index = 0;
        // Nothing is saved without a layout manager. The first fully visible row is stored, or 0
        // when none is; for example with rows 3 to 9 fully on screen, 3 is saved.
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor spe = prefs.edit();
                if (spe != null) {
                    spe.putInt(LIST_INDEX_KEY, index);
                    // Player state and current index are written only when a playlist exists, so a
                    // missing playlist leaves the previous values in place.
                    if (playlist != null) {
                        spe.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        spe.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    spe.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Written only when a request is pending, because onCreate() treats the mere presence of
        // this key as a track info request to resume.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The keys written here are read back under the same names in onCreate(); changing one
        // side alone loses that value on recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing; otherwise the
        // last captured value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress dialog state
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        // Refresh state, expandability and title text are saved so onCreate() can restore the
        // menu, the spinning icon and the title without waiting for the service.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Binds to the audio service and registers the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is re-read at each start so changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding is set before bindService(), so a second onStart() before the connection
        // callback will not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
            // travel with the bind intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound becomes true only in the connection callback.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // One receiver handles the service's state, now-playing text, position, track change and
        // error broadcasts; it is registered with the local broadcast manager, so only in-process
        // broadcasts reach it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts; without it an asynchronous load or expansion would never reach the list.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls to the current state at once, or to idle if the service is not
        // connected yet.
        updatePlaybackUi();
    }

    /**
     * Called when you are no longer visible to the user. Saves the playlist, unbinds from the service and
     * unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A managed playlist is saved on stop, unless the manager is already saving or expanding,
        // since that work writes the file itself.
        if (playlistExpandable) {
            boolean isNotInProgress = (!Audio591619_PlaylistManager.isSavingOrExpanding(this));
            if (isNotInProgress) {
                savePlaylist();
            }
        }
        // cancel(true) makes the sync loop stop at its next isCancelled() check and suppresses its
        // list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so the connection is released even if
        // onServiceConnected() never ran.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver field is cleared after unregistering so the next onStart() registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next title update or UI
        // refresh.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh icon and clears any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Broadcast receiver for broadcasts from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Called when we receive an Intent.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded playlists are adopted the same way: stored modes are applied,
            // the service is synced, and the list and indicators are refreshed.
            String action = intent.getAction();

            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the playlist to the service only if it has none or the same one
                boolean isAutoPlay = true;
                // Decided before the playlist field is replaced: hand-over happens only when the
                // service is bound and either has no playlist or is playing the same playlist the
                // activity showed until now. A service busy with another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isAutoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.SequenceMode sequenceMode = getShuffleMode();
                // The manager passes the playlist through a static holder rather than in the
                // intent.
                Playlist loadedPlaylist = Audio591619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.sequenceMode = sequenceMode;
                    // syncServicePlaylist() runs before the list refresh so the new playlist
                    // already carries the service's current track and player state when the rows
                    // are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The adopted playlist is written back through the manager, so the saved file
                    // reflects the modes just applied.
                    savePlaylist();
                    if (isAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The UI is updated after the hand-over so it reflects whether the service now
                    // plays this playlist, and a paused state resumes the blinking time.
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        // If paused, blink the current time
                        blinkCurrentTime();
                    }
                }
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the track resources.
                expandPlaylist();
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a loaded playlist, without an explicit save here, since
                // expandPlaylist() asked the manager to save after expanding.
                boolean isAutoPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isAutoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.SequenceMode sequenceMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.sequenceMode = sequenceMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The refresh animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
                return;
            }
            // The first test is true for every action except PLAYLIST_SAVED, so only the ERROR
            // broadcast gets to the status handling.
            if (!"com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status travels as an enum name; valueOf() throws
                    // IllegalArgumentException for a name not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error needs UI work: the spinning refresh icon is
                        // stopped. Save and load errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Broadcast receiver for broadcasts from the AudioCacheService class. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver for broadcasts from the AudioService class. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called when we receive an Intent.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another screen's playback does not change these controls.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
                intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and is parsed with valueOf(), which throws for
                // a name not in PlayerState.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and a zeroed position with the new title,
                    // and stops any blinking left over from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // A full UI update reads duration and position from the service and, while
                    // playing, restarts the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;

                    default:
                        break;
                }  // end switch (state)
                // Every state change redraws the list so each row's playing state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra goes to both the seek bar and the elapsed-time text, formatted by
            // TimeFormat.
            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int playbackPosition = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playbackPosition);
                    setCurrentTime(TimeFormat.format(playbackPosition));
                }
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentTitle = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder; a real text is
                // blanked when the service is stopped and a real title is already shown.
                if (currentTitle != null && currentTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        currentTitle = "";
                    }
                } else {
                    currentTitle = getString(R.string.no_track);
                }
                setTrackTitle(currentTitle);
                return;
            }
            // The first test excludes TRACK_CHANGED, which gets no handling here, so only ERROR
            // shows its message in the title area.
            if (!"com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                  setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Broadcast receiver for broadcasts from the SetRingtoneService class. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Called when a view has been clicked.
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // One listener serves all control buttons, told apart by view id.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play needs the bound service: the activity's playlist is handed over first, then
            // PLAY is sent with its current index, or 0 when there is no playlist.
            if (audioService != null) {

                // Create the service intent
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Same split as previous: the service advances during active playback, otherwise the
            // playlist moves with the MANUAL reason.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // The button toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // counts as on and turns shuffle off.
            Playlist.SequenceMode currentMode = getShuffleMode();
            if (currentMode == Playlist.SequenceMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.SequenceMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.SequenceMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService(). */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef.get(). The later uses below test
            // audioService before touching it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // From here on onStop() knows to unbind, and onStart() will not bind again.
            serviceBound = true;

            // Update the UI if starting up.
            updatePlaybackUi();
            // A service found paused on this playlist resumes the blinking time at once.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // If paused, blink the current time
                blinkCurrentTime();
            }
            // Reconciliation: if the service already holds a non-empty playlist that isSame()
            // ours, the activity adopts the service's instance and gives it to the adapter so both
            // share one object and one current track. If the service holds none or an empty one,
            // it receives ours. A different non-empty playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSame(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                }

                // An explicit track from the launching intent wins over the pending
                // start-from-track-0; both flags are cleared once used so a later reconnection
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }  // End onServiceConnected()

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; the service reference stays until onDestroy().
            serviceBound = false;
        }
    };  // end audioServiceConnection

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef.get(), as with the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is set before the load is requested.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.requestLoad(CACHE_FILENAME);

            // A new sync task is started each time the service connects; it needs both the
            // playlist and this service, and onStop() cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio591619.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service reference is kept; infoLoader is cleared.
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    private boolean isPlaybackActive() {
        // true only when the service is bound, a playlist exists and the service's playlist
        // isSame() ours; the playback UI and the service receiver use this as their gate.
        return (audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist()));
    }

    /** Updates the UI based on media playback status. */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop() clears the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Idle state when the service is missing or plays another playlist: disabled seek bar,
            // zeroed times, the no_track title and no blinking.
            if (audioService == null || !isPlaybackActive()) {

                // Reset the UI to an idle state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                // Duration, position and title are read only when the service reports a prepared
                // player; otherwise the bar stays at 0.
                seekBar.setEnabled(true);
                boolean isTuned = audioService.isPrepared();
                if (isTuned) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when there is no cached
                    // view, no title yet, or the no_track placeholder; a title set from a
                    // broadcast is otherwise kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means no position is known and is shown as 0:00, as is an unknown
                    // duration of -1.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String durationStr = "0:00";
                    if (duration != -1) {
                        durationStr = TimeFormat.format(duration);
                    }

                    setTotalTime(durationStr);

                    // While playing, progressUpdater is scheduled to run one second later, and it
                    // keeps re-posting itself.
                    if (audioService.isPlaying()) {
                        // Update progress bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set listener for changes to the progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user move playback; programmatic setProgress() calls
                        // from updates arrive with fromUser false and are ignored. The time text
                        // follows the drag even when the service plays another playlist.
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                // We're dragging the seek bar to set a new playback position.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });  // end new OnSeekBarChangeListener()
                // Button state comes straight from the service, and updatePlayPauseButtons()
                // rechecks that this playlist is the active one.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }  // end if seekBar != null
    }  // end updatePlaybackUi()

    /** Background task that brings the cache states of the playlist's tracks up to date. */
    final class CacheSyncTask extends AsyncTask {
        /** Reference to the calling activity. */
        Audio591619 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly. It brings each
            // track's cache record in line with the files on disk and the service's playback, and
            // returns whether any record changed.
            Playlist activityPlaylist = activity.playlist;
            boolean needsUpdate = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // When caching is off, cached records are cleared and downloaded ones reset to
                // NONE, since the file check below also requires cacheEnable.
                boolean cacheEnable = CachePrefs.isCacheEnabled();
                boolean isAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isCurrentPlaylist means the service's playlist matches ours. In that case
                    // currentItem is the service's track; otherwise AudioItem.none() stands in
                    // for it.
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled() before each track, so cancelling from onStop()
                    // ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filepath = audioItem.uri;
                            boolean isSelected = audioItem.matches(currentItem);
                            // Only tracks with a cache record are reconciled. A record marked
                            // cached whose file is gone is unmarked; a DOWNLOADED record becomes
                            // cached if its file exists, otherwise goes back to NONE.
                            if (activity.audioCacheService.isAvailable(filepath)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(filepath);
                                if (audioCacheItem.cached) {
                                    if (!(cacheEnable && activity.isCacheFileAvailable(audioCacheItem.fileName))) {
                                        activity.audioCacheService.setCached(filepath, false);
                                        needsUpdate = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnable && activity.isCacheFileAvailable(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setCached(filepath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }

                                // A queued track starts downloading when auto-download is on and
                                // the track is downloadable and not a live stream; a PLAYING or
                                // STREAMING record for any track other than the service's current
                                // one is reset to STOPPED.
                                CacheItem.CacheState status = audioCacheItem.state;
                                if (isAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isSelected)) {
                                    // This state is obsolete, correct it
                                    activity.audioCacheService.setStatus(filepath, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This runs even for
                            // tracks without a cache record.
                            if (isCurrentPlaylist && isSelected) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filepath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(filepath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filepath,
                                            CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }  // end for loop
                } else {
                    // Without the audio service only the cached flags are checked against the
                    // files, using the same rules as above; playback states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String filepath = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(filepath)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filepath);
                                if (cacheItem.cached) {
                                    if (cacheEnable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(filepath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnable && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(filepath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsUpdate = true;
                            }
                        }
                    }  // end for loop
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Result of the background pass, read by onPostExecute() on the main thread.
            return new Boolean(needsUpdate);
        }  // end doInBackground(Object[] params)

        @Override
        protected void onCancelled() {
        }

        /** Refreshes the list when any cache state changed. */
        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something, was not cancelled, and the
            // activity still has its RecyclerView.
            Boolean needsUpdate = (Boolean) result;
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }  // end onPostExecute()
    }  // end class

    /** Returns true if the named cache file exists. */
    private boolean isCacheFileAvailable(String fileName) {
        // Needs the bound cache service to turn the name into a path; a null or empty name counts
        // as not available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Updates the views pertaining to the Play/Pause buttons according to playing condition.
     * @param isPlaying True to set the UI as playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing request for a playlist the service is not playing is shown as not playing, so
        // this screen never shows pause for another screen's playback.
        if (isPlaying) {
            if (!isPlaybackActive()) {
                isPlaying = false;
            }
        }
        // Buttons are looked up lazily and cached; exactly one of play and pause is visible after
        // each call when both exist.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Resets the seek bar and the current time. */
    private void resetSeekBar() {
        // Re-finds the seek bar if onStop() dropped the reference.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Asks the playlist manager service to save the current playlist. */
    private void savePlaylist() {
        // The intent names only the file; the playlist itself is handed to the manager through
        // setCurrentPlaylist() before the service is started.
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.SAVE",
                null, this, Audio591619_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio591619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Load the existing playlist from private file using Audio591619_PlaylistManager service. */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.LOAD",
                null, this, Audio591619_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit goes with the request; the outcome arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Expand the playlist from the track resources using Audio591619_PlaylistManager service.
     */
    private void expandPlaylist() {
        // The application context is used for the intent, so the request is not tied to this
        // activity instance.
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591619.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591619_PlaylistManager.class);
        // The expander gets the same path, modes and owner class as the in-place build in
        // onCreate(), and the built playlist is handed to the manager before the resource ids are
        // sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio591619/playlist_1030964_879380_591619";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.sequenceMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio591619_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591619_track_files);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591619_track_titles);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591619_track_descriptions);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591619_track_types);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save again.
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Animate refresh icon
        startRefreshAnimation();
    }

    /**
     * Reload the list with contents of current playlist.
     */
    private void refreshList() {
        // The first call attaches a new adapter with this activity as context and as both row
        // listeners; later calls only swap the playlist. The saved scroll position is restored
        // each time.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio591619));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play here needs both a playlist and a bound service; otherwise onServiceConnected()
        // does it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = (playlist.isSame(audioService.getPlaylist()));
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isCurrentPlaylist): the track starts if the service is stopped or paused on
                // another playlist. Paused on this same playlist, nothing restarts. autoPlayTrack
                // is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor a pending start, the method returns before
                // clearing autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = (playlist.isSame(audioService.getPlaylist()));
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /** Listener called when an item in the list is selected. */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as a row no longer bound to an item, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /** Play the selected track using AudioService. */
    private void playTrack(int index) {
        // The playlist's current index is set first so the adapter and the service both see the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter; with no adapter or no item at that index nothing is
        // played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        // The service gets this playlist with the resume position reset and restart turned off,
        // then a PLAY intent with the index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestartPlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle() look it up again.
            trackTitleView = null;
            // If the service is not bound yet, the play intent also serves as the bind intent, and
            // the UI update waits for onServiceConnected().
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /** Sets the current time displayed in the media controller UI. */
    private void setCurrentTime(String timeStr) {
        // The view is looked up once and cached; the blink runnable and stopBlinking() use the
        // same cached view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /** Sets the total duration displayed in the media controller UI. */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /** Sets the track title and remembers it as the status text. */
    private void setTrackTitle(String title) {
        // The text is remembered even when the view cannot be found, so it is saved with the
        // instance state and compared against no_track elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Updates the shuffle enabled indicator. */
    private void updateShuffleIndicator(Playlist.SequenceMode mode) {
        // SEQUENTIAL and any unexpected mode show the shuffle icon in the secondary colour;
        // SHUFFLE only switches the tint to the primary colour and keeps the current drawable.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the new shuffle mode for the playback.
     * @param mode New shuffle mode.
     */
    private void setPlaylistMode(Playlist.SequenceMode mode, String msg) {
        // The local playlist is reshuffled each time shuffle is chosen.
        if (playlist != null) {
            playlist.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist receives the same mode even when it is not the activity's
        // playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder() reports no match
                // with ours. With no local playlist, it is always reshuffled.
                boolean isSamePlaylist = (playlist != null
                        ? servicePlaylist.hasSameOrder(playlist)
                        : false);
                if (!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is updated and the mode name stored under "PLAYLIST_MODE", which
        // getShuffleMode() reads back.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }

        // Display a toast
        if (msg != null && msg.length() > 0) {
            // Button presses pass a message and menu selections pass null, so only the buttons
            // show a toast.
            showToast(msg);
        }
    }

    /** Updates the repeat mode indicator. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            // OFF and unexpected modes use the plain repeat icon in the secondary colour;
            // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain icon, both in the
            // primary colour.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the new repeat mode for the playback.
     * @param mode The new repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is updated first, then the local playlist; either may be absent.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        // Stored under "REPEAT_MODE", read back by getRepeatMode().
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        // Display a toast
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Updates both playback mode indicators from the stored modes. */
    private void updateModeIndicators() {
        // Both indicators follow the stored preference values rather than the current playlist's
        // fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** Preferences holding the shuffle and repeat modes. */
    private SharedPreferences getModePreferences() {
        // One shared preferences file holds both modes.
        return getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Returns the stored repeat mode, falling back to the playlist's or the service's. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is parsed with valueOf(), defaulting to OFF when the key is missing; a
        // stored name not in RepeatMode makes valueOf() throw. The playlist and service fallbacks
        // are used only when no preferences object is returned.
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /** Returns the stored shuffle mode, falling back to the playlist's or the service's. */
    private Playlist.SequenceMode getShuffleMode() {
        // Same scheme as getRepeatMode(): the stored name under "PLAYLIST_MODE", SEQUENTIAL by
        // default, with the playlist and service used only without preferences.
        SharedPreferences prefs = getModePreferences();
        Playlist.SequenceMode mode;
        if (prefs != null) {
            mode = Playlist.SequenceMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.SequenceMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.sequenceMode;
            }
            if (audioService != null) {
                return audioService.getSequenceMode();
            }
            mode = Playlist.SequenceMode.SEQUENTIAL;
        }
        return mode;
    }

    /** Hands the given playlist to the service, keeping the service's current track when it matches. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives newPlaylist to the service. When the service already holds a playlist, newPlaylist
        // first takes over the service's current track and player state, unless the service's
        // playlist differs from both the activity's field and newPlaylist, in which case the
        // method returns and the service keeps what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Refreshes playlist ids before the equals() and isSame() comparisons below.
                Playlist.refreshIds();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted when its item matches the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist by identity, then by uri; for example if the service's list
                    // reports -1 but its current item's uri sits at index 6 in newPlaylist,
                    // newPlaylist's current index becomes 6.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid for newPlaylist, such as -1 when the item was not
                    // found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the service's playlist equals the
                // activity's one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // resumePosition is reset whenever a playlist is handed to the service, here and at every
            // other setPlaylist call in this class.
            audioService.resumePosition = 0;
        }
    }

    /** Periodically updates the track position while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With the service gone the updates stop and do not re-post.
            if (audioService == null) {
                return;
            }
            // After onStop() clears the seek bar the updater stops re-posting, so updates end with
            // the screen.
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // Re-posts itself every 1000 ms only while the service is playing; after a pause
                // or stop, updatePlaybackUi() starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Returns the activity type for Analytics.
     * @return the activity type for Analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Returns the activity title for Analytics.
     * @return the activity title for Analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Audio591619_activity_title);
    }

    /**
     * Returns the analytics event name.
     * @return the event name, in lowercase.
     */
    static private String getAnalyticsEventName() {
        // For example "Audio" + "_event" lowercased gives "audio_event".
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Updates the activity's view when a new toolbar swatch is ready.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch brought no background colour; otherwise it tints the music controls
        // layout as well as being stored.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour goes to applyToolbarTheme(), where -1 falls back to the theme's colour.
        applyToolbarTheme(textColor);
    }

    /** Builds the "listening to" text for a track, with its details and, for remote tracks, its uri. */
    private String buildTrackDescription(AudioItem item) {
        // Builds "title (artist, album, year)" using whichever details are non-empty, then appends
        // the uri for web tracks. For example title Intro, artist Band and album Live give "Intro
        // (Band, Live)"; album Live alone gives "Intro (Live)". Without a title the uri is used.
        // The result is always placed into the listening_to string, so an item with neither title
        // nor uri still yields that template with empty text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a web url the title and a space come before the uri.
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /** Shows the track info dialog once the metadata has been loaded. */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        // The task and pending item are cleared at once; the dialog work is posted to the handler
        // created with the activity, so it runs on the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String description = "";
                    removeDialog(DIALOG_GET_INFO);

                    // Add the metadata
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        // Null or empty metadata shows just the track title. Otherwise the
                        // stream's song title, when present, follows after a blank line, and the
                        // status, listener counts and bitrate become the stream section, each on
                        // its own line except the last.
                        trackInfoTitle = audioItem.title;
                    } else {
                        String NEW_LINE = System.getProperty("line.separator");
                        int len = metadata.getSongTitle().length();
                        trackInfoTitle = (len > 0
                                ? audioItem.title + NEW_LINE + NEW_LINE + metadata.getSongTitle()
                                : audioItem.title);
                        // Any non-zero stream status counts as online.
                        int id = (metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        String line = getString(id);
                        description = line + NEW_LINE;

                        line = getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners);
                        description += (line + NEW_LINE);

                        line = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        description += (line + NEW_LINE);

                        line = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        description += (line + NEW_LINE);

                        line = getString(R.string.metadata_bitrate, metadata.bitrate);
                        description += line;  // Don't add a newline
                    }
                    trackInfoShoutcast = description;

                    // Artist, album and year are set to empty text, which makes onPrepareDialog()
                    // hide those rows; only the title, stream section and description can show.
                    String unknown = "";
                    trackInfoArtist = unknown;
                    trackInfoAlbum = unknown;
                    trackInfoYear = unknown;
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts at the top rather than at a previously saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    // The flag must be true before showDialog(), because onPrepareDialog() fills
                    // the views only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isHtmlChanged(audioItem.uri);
                }  // end run()
            });  // handler.post(new Runnable() {
        }
    }

    /** Returns true if the url is not the one that failed last. */
    private boolean isHtmlChanged(String url) {
        // A null url counts as unchanged, so no fetch is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Update the track info dialog, or start loading the track info. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of either dialog: DIALOG_INFO copies the stored texts into the
        // views, DIALOG_GET_INFO starts the metadata task for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            // Views are filled only while track info is showing and the inflated view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoTextView = trackInfoView.findViewById(R.id.title_text);
                if (infoTextView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    infoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                final int VISIBLE = View.VISIBLE;
                final int GONE = View.GONE;
                View infoView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                infoTextView = trackInfoView.findViewById(R.id.artist_text);
                String title = trackInfoArtist;
                // Each section follows one rule: heading, divider line and text are shown together
                // only when the section's text is non-empty, and all three are hidden otherwise.
                // The same block repeats for album, year, stream info and description.
                boolean isDialogReady = (title != null && title.length() > 0);
                if (isDialogReady) {

                    if (infoView != null) {
                      infoView.setVisibility(VISIBLE);
                    }

                    if (lineView != null) {
                      lineView.setVisibility(VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(title);
                        infoTextView.setVisibility(VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                      infoView.setVisibility(GONE);
                    }
                    if (lineView != null) {
                     lineView.setVisibility(GONE);
                    }
                    if (infoTextView != null) {
                     infoTextView.setVisibility(GONE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoTextView = trackInfoView.findViewById(R.id.album_text);
                title = trackInfoAlbum;
                isDialogReady = (title != null && title.length() > 0);
                if (isDialogReady) {

                    if (infoView != null) {
                      infoView.setVisibility(VISIBLE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(title);
                        infoTextView.setVisibility(VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                      infoView.setVisibility(GONE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(GONE);
                    }
                    if (infoTextView != null) {
                      infoTextView.setVisibility(GONE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoTextView = trackInfoView.findViewById(R.id.year_text);
                title = trackInfoYear;
                isDialogReady = (title != null && title.length() > 0);
                if (isDialogReady) {

                    if (infoView != null) {
                      infoView.setVisibility(VISIBLE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(title);
                        infoTextView.setVisibility(VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                      infoView.setVisibility(GONE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(GONE);
                    }
                    if (infoTextView != null) {
                      infoTextView.setVisibility(GONE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                title = trackInfoShoutcast;
                isDialogReady = (title != null && title.length() > 0);
                if (isDialogReady) {

                    if (infoView != null) {
                      infoView.setVisibility(VISIBLE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(title);
                        infoTextView.setVisibility(VISIBLE);
                    }
                } else {
                    if (infoView != null) {
                      infoView.setVisibility(GONE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(GONE);
                    }
                    if (infoTextView != null) {
                      infoTextView.setVisibility(GONE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoTextView = trackInfoView.findViewById(R.id.description_text);
                title = trackInfoDescription;
                isDialogReady = (title != null && title.length() > 0);
                if (isDialogReady) {

                    if (infoView != null) {
                      infoView.setVisibility(VISIBLE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(title);
                        infoTextView.setVisibility(VISIBLE);

                        // The saved scroll offset is restored only when a description exists, and
                        // it is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoView != null) {
                      infoView.setVisibility(GONE);
                    }
                    if (lineView != null) {
                      lineView.setVisibility(GONE);
                    }
                    if (infoTextView != null) {
                      infoTextView.setVisibility(GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_INFO) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata from their uri, unless that uri is the one
                // stored as lastBadHtml, in which case empty metadata is shown right away.
                if (audioItem.trackType.isLiveStream()) {

                    // Read the stream's metadata unless this url failed before
                    if (isHtmlChanged(audioItem.uri)) {
                        // The pending item and task are stored before the fetch starts, so
                        // cancelling the progress dialog can stop it.
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.ResultListener streamListener = new Audio591619LoadCallback(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                // Files and assets go through a track info callback; assets are opened through the
                // asset manager, other uris are read by a file metadata task.
                pendingTrackItem = audioItem;
                TrackInfoCallback fileListener = new Audio591619TrackInfoCallback(this, audioItem);

                if (audioItem.isAsset()) {
                    AssetMetadataTask loadTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = loadTask;
                    try {
                        // The asset path is relative to the playlist's folder, if any
                        String path = audioItem.uri;
                        // Rebuilt while its list still loads, the screen has no folder yet: no asset is found
                        if (playlist == null) {
                            throw new FileNotFoundException("No playlist folder yet");
                        }
                        String folder = playlist.folder;
                        // The asset path is made relative to the playlist folder when one is set,
                        // for example folder "music" and uri "a.mp3" give "music/a.mp3".
                        path = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
                        // openFd() throws an IOException when the asset cannot be opened; the
                        // catch below then shows the dialog with empty metadata instead of leaving
                        // the progress dialog up.
                        loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // Any failure, including the missing-playlist case above, clears the task
                        // state and posts an empty-metadata info dialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset tracks read their metadata from the uri itself.
                FileMetadataTask streamTask = new FileMetadataTask(fileListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending track, the progress dialog removes itself once onPrepareDialog() has
            // returned, and a toast says that no info could be had.
            if (handler != null) {
                handler.post(new Audio591619ToastTask(this));
            }
        }
    }  // end onPrepareDialog()

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code picks the sound type and the stored pendingPermissionTrack picks the
        // track; only a granted first result acts.
        switch (requestCode) {
            case REQUEST_EXTERNAL_RINGTONE_0:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_EXTERNAL_NOTIFICATION_0:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_EXTERNAL_ALARM_0:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }  // end switch requestCode
        // Pending state is cleared for every request code, granted or not, including codes passed
        // to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }  // end onRequestPermissionsResult()

    /**
     * Displays a toast.
     * @param message message to display.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast object is created lazily and reused, so each call updates its text and
            // shows it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the track as a sound once the storage permission is granted, asking for it first if needed.
     * @param requestCode Permission request code, which also selects the sound type.
     * @param itemIndex index of item to process.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // Stored first, because the permission result callback and the rationale dialog only get
        // the request code back.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemIndex;
        // Without storage permission the system prompt is shown, preceded by an explanation dialog
        // when Android says one is due; the action itself then continues in
        // onRequestPermissionsResult().
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String promptMsg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // showConfirmDialog() gives this same listener to both buttons, so the
                        // button id decides: OK requests the permission with the pending request
                        // code, Cancel drops the pending action.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio591619.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(promptMsg, okListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            // The action continues in onRequestPermissionsResult() once the user answers.
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            // With the permission already granted the sound is set immediately, using the type the
            // request code selects.
            case REQUEST_EXTERNAL_RINGTONE_0:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_EXTERNAL_NOTIFICATION_0:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_EXTERNAL_ALARM_0:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Cleared here because no permission callback will follow on this path.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }  // end setSoundWithPermission()

    /**
     * Asks the user to grant the write settings permission in the system settings.
     * @param requestCode Permission request code, which also selects the sound type.
     * @param itemIndex index of item to process.
     */
    private void setWriteSettingsPermission(int requestCode, int itemIndex) {
        // The pending request code and track are kept through the trip to system settings, where
        // onActivityResult() picks them up.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this package's write-settings
                                // access; the result comes back under WRITE_SETTINGS_PERMISSION.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Sets the audio as a sound of the specified soundType.
     * @param index of the track in the playlist.
     * @param soundType sound type e.g. RingtoneManager.TYPE_RINGTONE
     */
    private void setAsSound(int index, int soundType) {
        // Checks run in order with a toast for each failure: external storage mounted, playlist
        // present, index valid with an item, not a live stream, and for ringtones a device with
        // telephony. Only then does SetRingtoneService get the item, the playlist folder and the
        // sound type.
        boolean isMounted = (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState()));
        if (isMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // A live stream has no file to use as a sound, so it is refused with the
                    // type's display name in the message.
                    if (audioItem.trackType.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Receives the result of the write settings permission request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION) {
            // Check if we got the permission and try to set it again.
            if (canWriteSettings()) {
                // With access granted, the saved action restarts through setSoundWithPermission(),
                // which may still ask for storage permission; without access the pending action is
                // dropped.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Couldn't obtain permission so reset state.
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines if the app may write the system settings.
     * @return true if the app can write settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M (API 23) there is no runtime write-settings check, so access is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean canWrite = Settings.System.canWrite(this);
            result = canWrite;
        }
        return result;
    }

    /**
     * Determines if the device has a cellular phone(GSM, CDMA, etc) or not (only wifi).
     * @return true if it's a GSM/CDMA device.
     */
    private boolean isCellularPhone() {
        boolean result;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
           Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; otherwise any phone type other than
        // NONE counts.
        result = telephonyManager == null
            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /** Display a user dialog asking to confirm/cancel an action. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and must tell them apart by button id; back
        // or outside-touch cancellation goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Starts the refresh animation of the refresh menu item, or remembers to do so once the item exists.
     */
    public void startRefreshAnimation() {
        // Without the menu item yet, the request is recorded in progressRunning so
        // onCreateOptionsMenu() can start it; once started the flag is cleared.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /** Updates the views pertaining to the Refresh item to not run. */
    public void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so an earlier deferred start is not
        // replayed.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /** Starts blinking the current time, shown while paused. */
    private void blinkCurrentTime() {
        // Starts the blink controller, whose runnable alternates the current time's visibility.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops the blinking of the current time and makes it visible.
     */
    private void stopBlinking() {
        // Stopping also forces the time visible, since the last tick may have left it hidden; with
        // no time view found yet nothing is done.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        // The layout holding the views onCreate() looks up, such as the recycler, the
        // music_controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }
}
