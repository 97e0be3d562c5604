/*
 * Runs a player screen for one fixed playlist. The list is either built here from resource arrays
 * or obtained from a playlist manager service. A bound playback service is mirrored into a seek
 * bar, time labels, a title and play/pause buttons. onStart binds the playback and cache services
 * and registers three local broadcast receivers, and onStop undoes each of these every time the
 * screen stops. Taps, options and context-menu picks become intents or calls to the player, the
 * cache service or the ringtone service, and their broadcasts update the shared fields playlist
 * and statusText and the cached views. Repeat and shuffle live in one shared preferences file that
 * is read back at each use; ringtone requests carry pendingRequest and pendingPlaylistIndex across
 * the settings screen and permission prompts, and a background task started when the cache service
 * connects reconciles the tracks' cache states with the files and the player.
 */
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
import android.widget.AdapterView;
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

/**
 * Player screen for one fixed playlist. It binds to AudioService for playback and
 * AudioCacheService for downloads, and listens for local broadcasts from the player, the ringtone
 * service and the playlist manager. The controls follow the player only while the player holds a
 * playlist that isSame this screen's playlist; see isPlayingCurrent.
 */
public class Audio591622
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Background color for the music controls; it stays 0 until onToolbarSwatchReady receives a
     * swatch other than white, which is then painted onto the controls container.
     */
    private int toolbarColor = 0;
    /**
     * -1 means not chosen yet; onCreate replaces it with AppInfo's default id, which labels
     * the share text when no track text exists.
     */
    int appNameResId = -1;

    /**
     * Used to register the three receivers in onStart and remove them in onStop; it is obtained
     * once in onCreate, so both lifecycle calls rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by audioConnection from the binder and cleared only in onDestroy, not on disconnect; it
     * is null before the first connection arrives, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * This screen's list. It is replaced by the manager's list on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and by the player's own instance on connection when the two are isSame,
     * after which screen and player share one object.
     */
    private Playlist playlist;
    /**
     * When true, row 0 plays once both the player and the list exist; each place that acts on it
     * clears it, so a later reconnect or refresh doesn't start playback again.
     */
    private boolean autoPlayOnLoad;
    /**
     * Refreshed from the podcast preferences each time the screen starts.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * pendingRequest and pendingPlaylistIndex carry a ringtone request across the write-settings
     * screen and the permission prompt. -1 in either means nothing is pending, and every exit path
     * resets both.
     */
    private int pendingRequest = -1;
    private int pendingPlaylistIndex = -1;
    /**
     * Request code of the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request, and it is kept apart from the values 1 to 3 used for
     * storage-permission requests.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each of these codes is both the storage-permission request code and the value kept in
     * pendingRequest; requestRingtone and onRequestPermissionsResult map 1, 2 and 3 to the
     * ringtone, notification and alarm sound types.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers only when the field is null, and onStop unregisters and nulls it, so repeated
     * starts never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast reused by showToast, so quick repeated taps on shuffle or repeat replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Views looked up lazily and kept; onStop and playTrack null some of them so the next setter
     * fetches them again from the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default tints as ARGB values, a partly transparent white; applyToolbarColor replaces both,
     * and indicatorColor tints the shuffle and repeat icons while their modes are off.
     */
    private int textColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * Connection to the playback service; a bindService call from onStart or playTrack leads here
     * once the service is up.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; get() may yield null, which is
            // why every step below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the lists are reconciled, so a player that holds
            // another or an empty list at this moment first drops the controls to the no-track
            // state.
            refreshControls();

            // A player paused on this list makes the current time blink, as the Paused broadcast
            // does, so a reconnect shows the same cue.
            if (audioService != null) {
                // Check if we're supposed to be blinking
                if (isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // If we have a playlist stored, check if the player is using it
            // If the player has no playlist at all, then use it, otherwise retain the new playlist
            if (playlist != null && audioService != null) {
                // Reconciling the two lists: a player with no or an empty list gets this one; a
                // player holding an isSame list keeps its instance and this screen adopts it, so
                // index and state stay shared; a player on any other list is left untouched.
                Playlist p = audioService.getPlaylist();
                // A null and an empty player list are treated alike; the resume position is reset
                // and restart turned off so the new list starts from the beginning.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                }
                else if (playlist.isSame(p)) {
                    playlist = p;
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);

                    // Then update the list, if any
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    // Rows are rebound to the adopted instance so the highlighted row follows the
                    // player's current index.
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                // Load the selected track, if any
                if (autoPlayTrack >= 0) {
                    // A track named by the launching intent wins over autoPlayOnLoad, and both are
                    // cleared afterwards; for example AutoPlayTrack 4 plays row 4 even if
                    // autoPlayOnLoad is also set, and a later reconnect plays nothing.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // Icons come from the stored preferences, so they are right even when the player is on
            // another list.
            setPlayModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection to the download cache service; each connection also starts a fresh CacheSyncTask,
     * which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is set first, then a load of this screen's own state file is
            // requested; the sync task starts only after both calls, so it runs against the
            // service as configured here.
            cacheService.setCacheFile("audio_cache.dat");

            cacheService.requestLoad("Audio591622_cache.dat");

            // The task reads the activity's fields directly, so the activity is assigned before
            // execute; a new task is made per connection because an AsyncTask can execute only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio591622.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    /**
     * serviceBinding turns true as soon as bindService is called and serviceBound once the
     * connection arrives; onStop unbinds when either is set, because a bind must be matched by an
     * unbind even if no connection ever arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheListener cacheConnectionRef;

    /**
     * Contents of the track info dialog; onSaveInstanceState writes them and onCreate reads them
     * back, so an open dialog keeps its text and scroll position across recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;
    /**
     * Compared with each live-stream url in hasNewHtml, where an equal url skips the network
     * lookup; volatile so that a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private boolean configChanging;

    /**
     * Feature switches for the context menu; both onCreateTrackContextMenu and
     * onContextItemSelected check them, so turning one off hides the entry and also ignores a pick
     * made from an older menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item is shown as an always-visible action; otherwise it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;
    /**
     * True when the track resources can be expanded by the playlist manager; it selects manager
     * loading over building the list locally, and onStop and onRestart save or reload only in that
     * case.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner should start but the menu item doesn't exist yet;
     * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Last text given to setTrackTitle, kept even when no title view existed; it is saved across
     * recreation and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;

    /**
     * The refresh item whose action view is expanded to show progress; null until the menu is
     * created, and whenever the menu has no refresh item.
     */
    private MenuItem refreshItem;

    private boolean blinkOn = false;
    /**
     * Each run flips the current-time label between visible and invisible; stopBlink ends the
     * cycle with the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkOn names the state applied on this tick and is then flipped, so every two
                // ticks show the label once and hide it once.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on that thread and may touch views.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra; -1 means none, and it returns to
     * -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the player for its position and moves the seek bar and the current-time label once a
     * second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // The service reports -1 for no position; the bar receives -1 as well, which
                // SeekBar clamps to its minimum, and the label reads 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Reschedules itself only while the player is playing, so pausing or stopping ends
                // the loop; refreshControls posts it again when playback is found running.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * One checker shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591622_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The request is stored before asking because the answer arrives later in onActivityResult,
     * which resumes it through requestRingtone; declining or cancelling the dialog clears both
     * pending fields.
     */
    private void requestWriteSettings(int request, int playlistIndex) {
        pendingRequest = request;
        pendingPlaylistIndex = playlistIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The write-settings screen opens on this app's own entry through
                                // a package: uri, and its result returns under
                                // REQUEST_WRITE_SETTINGS_PERMISSION.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanvalio.super_music_abderahim_esaouiri"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio591622.this.pendingRequest = -1;
                                Audio591622.this.pendingPlaylistIndex= -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio591622.this.pendingRequest = -1;
                        Audio591622.this.pendingPlaylistIndex= -1;
                    }
                });
    }

    /**
     * Receives the player's broadcasts and updates the controls from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is dropped while the player holds another list, so the controls keep
            // showing this screen's idle state.
            if (!isPlayingCurrent())
                return;

            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
                intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlayerState constant, since
                // valueOf accepts nothing else.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(s);
                switch (state) {
                    // A track that is still preparing already shows the pause button and a reset
                    // position, so the controls react before the audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayingState(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        setPlayingState(true);
                        stopBlink();
                        break;
                    // Pausing swaps in the play button and starts the time blink, which the
                    // Preparing, Playing and Stopped cases each end.
                    case Paused:
                        setPlayingState(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // After onStop the seek bar field is null, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayingState(false);
                        stopBlink();
                        // The title is blanked unless it already reads no_track; a finished
                        // track's title is cleared, while the no-track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows are redrawn after any state change so each row's play state follows the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track; otherwise, while the player is stopped and
                // the label holds anything but no_track, the label is blanked instead of taking
                // the new text.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }

                setTrackTitle(s);
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list, a list that could not be
     * loaded, and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so the player is compared with the list
                // this screen held until now; a player with no list also counts as one to update.
                boolean shouldUpdatePlayer = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                // Modes are read from preferences before the swap and written into the new list,
                // so the global choices override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.SequenceMode shuffleMode = getShuffleMode();
                Playlist p = Audio591622_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Repeat and shuffle are global options
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.sequenceMode = shuffleMode;

                    // Hands the new list to the player when it holds a matching list, carrying the
                    // player's current track over into it.
                    syncPlayerPlaylist(playlist);

                    refreshList();
                    setPlayModeIcons();

                    // The list is saved back through the manager right after loading, now holding
                    // the global modes.
                    savePlaylist();

                    // A player already on an unrelated list is not switched over;
                    // shouldUpdatePlayer is true only when it had no list or an isSame one.
                    if (shouldUpdatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshControls();

                    // Check if we're supposed to be blinking
                    if (audioService != null) {
                        if (isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the track resources are expanded instead, which also
                // starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except nothing is saved here, because expandPlaylist
                // already asked the manager to save after expanding; the spinner stops whether or
                // not a list came back.
                boolean shouldUpdatePlayer = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.SequenceMode shuffleMode = getShuffleMode();
                Playlist p = Audio591622_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Repeat and shuffle are global options
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.sequenceMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshList();
                    setPlayModeIcons();

                    if (shouldUpdatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshProgress();

            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expansion error
                // changes the screen, by stopping the refresh spinner.
                String status = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);

                    switch (s) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the player, keeping the player's current track and state
    private void syncPlayerPlaylist(Playlist loaded) {
        // Nothing happens without a bound player or a list. A player that holds no list receives
        // the loaded list as is, without any index mapping.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.refreshIds();
                // When the player holds some instance other than this screen's list, its current
                // track must be located in the loaded list; a player list that isn't isSame
                // returns early and the player keeps it.
                if (!current.equals(playlist)) {
                    if (!current.isSame(loaded))
                        return;

                    // The player's index is trusted only while it still points at the item being
                    // played; otherwise the item is searched for, first by item and then by uri.
                    // For example, if index 3 no longer matches but the playing item sits at row 5
                    // of the loaded list, 5 is used.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1)
                                index = loaded.indexOfUri(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's own current
                    // index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }

                // The loaded list takes on the player's state so its rows show the right play
                // state after the handover.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Stored under REPEAT_MODE with OFF as default, so a readable preferences file always yields a
     * mode and the fallback chain runs only if prefs is null; a stored name must match a
     * RepeatMode constant for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String currentFilter = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(currentFilter);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default; the fallback
     * to the list and then the player runs only without preferences.
     */
    private Playlist.SequenceMode getShuffleMode() {
        Playlist.SequenceMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String currentFilter = prefs.getString("PLAYLIST_MODE", Playlist.SequenceMode.SEQUENTIAL.name());
            shuffleMode = Playlist.SequenceMode.valueOf(currentFilter);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.sequenceMode;
            else if (audioService != null)
                shuffleMode = audioService.getSequenceMode();
            else
                shuffleMode = Playlist.SequenceMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // One fixed file name, so the repeat and shuffle choices are global: any screen that opens
        // the same name reads the same values.
        SharedPreferences prefs = getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the player, to this screen's list, to the icon and to the
     * preferences, then shows the optional toast; a null or empty toastMessage shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Audio Service is the central point for the repeat mode, so update it there
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        setRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored value is on disk before this method
                // returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both icons follow the preferences rather than the list, so they match what getRepeatMode and
     * getShuffleMode return everywhere else.
     */
    private void setPlayModeIcons() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIcon(repeatMode);

        Playlist.SequenceMode mode = getShuffleMode();
        setShuffleIcon(mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591622_activity_title);

        // Inflates the controls layout into the stub; NO_ID keeps the id the inflated root has in
        // its layout instead of assigning a new one, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields that setPlayingState also fills if they are still null;
        // all six controls send their taps to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that changes to the rows never resize the list view
        // itself.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // appNameResId starts at -1, so the default id is fetched on every creation.
        if (appNameResId == -1)
            appNameResId = AppInfo.getDefaultId(this);

        // This local shadows the field: the field holds the restored flag, while the local also
        // turns true when a lookup was pending, and both feed the cache age below.
        boolean showingTrackInfo = false;

         // Restore state if we have any
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrack means a metadata lookup was under way, and it counts as
            // showing track info for the cache age below.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                showingTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the player has connected.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; the connection handler or refreshList plays the row
            // later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // While the manager isn't loading, the source is chosen here: an expandable list is loaded
        // through the manager, any other is built locally from the resource arrays.
        if (!Audio591622_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591622_track_types, R.array.Audio591622_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a cached list up to 24*60*60*1000 = 86,400,000 ms old, one day, is
                // passed as the limit; while track info is being shown or restored, 0 is passed
                // instead.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            }
            else {
                // The list is built synchronously from the four resource arrays and shown at once;
                // no manager broadcast follows for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio591622/playlist_1030964_879380_591622";
                expander = expander.fromResources(this,
                        R.array.Audio591622_track_files, // List of urls
                        R.array.Audio591622_track_titles, // Track titles
                        R.array.Audio591622_track_descriptions, // Track descriptions
                        R.array.Audio591622_track_types); // Track types
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.sequenceMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // The playlist is still being loaded; restart the refresh animation if it is expanding
            if (savedInstanceState == null) {
                // With the manager still loading, a fresh start has no saved flags, so
                // expandability and the refresh item are worked out again; a restored state keeps
                // its saved values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591622_track_types, R.array.Audio591622_track_files);
            }

            // The spinner restarts when the manager is expanding; before the menu exists this only
            // sets startProgressWhenReady.
            if (Audio591622_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing white makes applyToolbarColor take the colors from the toolbar theme until a
        // real swatch arrives.
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // The toolbarColor is used for the music controls background; the titleColor tints the controls
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // A white swatch leaves the controls background as it is; the title color is still
        // applied.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(titleColor);
    }

    private void applyToolbarColor(int titleColor) {
        // White means "use the theme": with a toolbar theme its text color replaces white, and
        // without one textColor keeps its previous value. Any other color is taken as is.
        if (titleColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Derive the text color from the toolbar theme
                titleColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                textColor = titleColor;
            }
        }
        else
            textColor = titleColor;

        // Indicators start from the text color and take the theme's secondary text color when a
        // toolbar theme exists; for a white swatch with a theme, play gets the theme's text color
        // and shuffle the secondary one.
        indicatorColor = textColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The toolbar theme's secondary text color for the indicators
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), textColor);
        }

        // Update the music control colors
        ImageView play = (ImageView) findViewById(R.id.play);
        // Play, pause, prev, next, the title and both times get textColor; shuffle and repeat get
        // indicatorColor, which setRepeatIcon and setShuffleIcon replace per mode.
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(textColor);

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null)
            current.setTextColor(textColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null)
            total.setTextColor(textColor);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The manager loads the named file in its own service and answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; maxAge travels with it in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent i = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.action.LOAD", null, this, Audio591622_PlaylistManager.class);
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591622_playlist.json");
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * A list built without the resource arrays, carrying only path, modes and owner, is published
     * as the manager's current list; the manager is then asked to fill it from the four arrays and
     * save it, and the spinner stays until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.action.EXPAND", null
                , getApplicationContext(), Audio591622_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio591622/playlist_1030964_879380_591622";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.sequenceMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist pl = expander.build();

        Audio591622_PlaylistManager.setCurrentPlaylist(pl);

        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591622_track_files); // List of urls
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591622_track_titles); // Track titles
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591622_track_descriptions); // Track descriptions
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591622_track_types); // Track types
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591622_playlist.json");
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshProgress();
    }

    /**
     * The list travels through the manager's static current list, so it is set just before the
     * service is started.
     */
    private void savePlaylist() {
        // Save the playlist metadata
        Intent i = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.action.SAVE", null, this, Audio591622_PlaylistManager.class);
        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591622_playlist.json");
        Audio591622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Without a refresh item the request is only remembered, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshProgress() {
        // Without a refresh item yet, start once the menu is created
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once with this screen as both track listeners and afterwards only
     * rebound, so its listeners survive each list replacement.
     */
    private void refreshList() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio591622));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The first visible row stored by savePosition is scrolled to, or row 0 when nothing was
        // stored.
        if (prefs != null)  {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if (playlist != null && audioService != null) {
            // Load the selected track, if any
            if (autoPlayTrack >= 0) {
                // different holds isSame's result, so the track starts when the player is stopped,
                // or is paused on a list that isn't this one; a playing player, or one paused on
                // this list, is left alone. Either way the request is used up.
                boolean different = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !different)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
                boolean different = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !different)
                    playTrack(0);
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Both buttons go to okHandler, which tells them apart by its which argument; back or a touch
     * outside reaches cancelHandler.
     */
    private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener okHandler,
                                     DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Setting a sound requires write access to external storage. Without it, the request is
     * remembered and a rationale dialog or the system prompt follows, ending in
     * onRequestPermissionsResult; with it, the sound is set at once and the pending fields are
     * cleared.
     */
    private void requestRingtone(int permissionRequest, int playlistIndex) {
        pendingRequest = permissionRequest;
        pendingPlaylistIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code goes along as the permission
                                        // request code, so the result callback knows which sound
                                        // type to set.
                                        ActivityCompat.requestPermissions(Audio591622.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio591622.this.pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio591622.this.pendingRequest = -1;
                                        Audio591622.this.pendingPlaylistIndex= -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio591622.this.pendingRequest = -1;
                                Audio591622.this.pendingPlaylistIndex= -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else {
            // A code other than 1, 2 or 3 sets nothing but still clears the pending request.
            switch (permissionRequest) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // If we already have permission, we don't have to do anything else
            // Reset the pending request code and type
            pendingRequest = -1;
            pendingPlaylistIndex = -1;
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the method answers true and
     * the flow goes straight to the storage check.
     */
    private boolean canWriteSettings() {
        // Check if we have permission to change system settings (ringtone)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showToast(String message) {
        // Null or empty text shows nothing and creates no toast.
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Each case picks the drawable; the tint applied after the switch decides the final color,
     * indicatorColor for OFF and textColor for one or all tracks, so an active mode stands out.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = indicatorColor;
            switch (repeatMode) {
                default:
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = textColor;
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
            }

            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is shown and only switches to textColor; SEQUENTIAL resets
     * the drawable and uses indicatorColor.
     */
    private void setShuffleIcon(Playlist.SequenceMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = indicatorColor;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once and onPrepareDialog runs on every showDialog,
        // which is why content is filled there rather than here.
        switch (id) {
        default:
            return super.onCreateDialog(id);
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(Audio591622.this);
            // infoView is kept so that onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            infoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Audio591622.this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag on OK or cancel stops onSaveInstanceState from recording
                    // the dialog as open.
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
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog dialog = new ProgressDialog(Audio591622.this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the lookup and removes the dialog, so
                    // the next request builds a fresh one; without a running task, cancelling does
                    // nothing further.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        default:
            break;
        case DIALOG_TRACK_INFO:
            // Nothing is filled unless the info is marked as showing and the dialog view was
            // inflated.
            if (!showingTrackInfo || infoView == null)
                return;

            TextView heading = (TextView) infoView.findViewById(R.id.title_text);
            if (heading != null) {
                // A missing or empty title falls back to the track_has_no_title text.
                heading.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            }

            View label = infoView.findViewById(R.id.artist_heading);
            View line = infoView.findViewById(R.id.artist_line);
            TextView text = (TextView) infoView.findViewById(R.id.artist_text);
            // A section's heading, divider and text are shown together when its value is non-empty
            // and hidden together otherwise; album, year, infoShoutcast and description repeat the
            // same pattern.
            if (infoArtist != null && infoArtist.length() > 0) {
                if (label != null) label.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(infoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (label != null) label.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            label = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            text = (TextView) infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (label != null) label.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(infoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (label != null) label.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            label = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            text = (TextView) infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (label != null) label.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(infoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (label != null) label.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            label = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            text = (TextView) infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (label != null) label.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(infoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (label != null) label.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            label = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            text = (TextView) infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (label != null) label.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(infoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the dialog lays out, when the
                        // content has a height to scroll into; infoScrollY is 0 for a fresh dialog
                        // and the saved value after recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                 scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (label != null) label.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            break;
        case DIALOG_GETTING_TRACK_INFO:
            // The lookup starts here, when the progress dialog is prepared, so a single showDialog
            // call both shows progress and begins the work.
            if (pendingTrack != null) {
                final AudioItem item = pendingTrack;
                // A live-stream url equal to lastBadHtml goes straight to empty metadata without a
                // network lookup.
                if (item.trackType.isLiveStream()) {
                    // Skip the lookup if this url already gave no usable metadata
                    if (hasNewHtml(item.uri)) {
                        pendingTrack = item;
                        MetadataFetchTask.ResultListener callback = new Audio591622LoadCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrack = item;
                    TrackInfoCallback callback = new Audio591622TrackInfoCallback(this, item);
                    // Tracks in the app's assets are read through a file descriptor; any other
                    // non-stream track is read from its uri string.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        try {
                            String url = item.uri;
                            // Assets inside a playlist folder are opened as folder/url; for
                            // example, folder "music" and url "a.mp3" open "music/a.mp3". An empty
                            // folder means the assets root.
                            // Rebuilt while its list still loads, the screen has no folder yet: no asset is found
                            if (playlist == null) {
                                throw new FileNotFoundException("No playlist folder yet");
                            }
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;
                            // openFd throws IOException, FileNotFoundException included, for a
                            // missing asset; the catch then clears the lookup and shows the info
                            // with empty metadata.
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No pending track, as after recreation once the lookup was cleared: the progress
                // dialog is removed once preparation finishes, and a toast says that no info could
                // be had.
                if (handler != null) {
                    handler.post(new Audio591622ToastTask(this));
                }
            }

            break;
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". Web items get their url
     * appended; without a title only the url is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String temp = title;
                // The parenthesized part appears only when some metadata exists; for example title
                // "Song", album "B" and year "2001" give "Song (B, 2001)", while a title alone
                // stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    temp += " (";

                    // The title always goes first
                    if (hasArtist) {
                        temp += artist;
                        String delimiter = ", ";
                        if (hasAlbum) {
                            temp += delimiter + album;
                        }
                        if (hasYear) {
                            temp += delimiter + year;
                        }
                    }
                    else if (hasAlbum) {
                        temp += album;
                        String delimiter = ", ";
                        if (hasYear) {
                            temp += delimiter + year;
                        }
                    }
                    else if (hasYear) {
                        temp += year;
                    }

                    temp += ")";
                }

                // A web item's uri follows after one space, as in "Song (A)" followed by a space
                // and the uri.
                if (item.isWebUrl()) {
                    // Append the URL of a web item
                    if (temp.length() > 0)
                        temp += " ";
                    temp += item.uri;
                }

                nowString = temp;
            }
            else {
                // Without a title only the uri is used; with neither, an empty string goes into
                // the format below.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowString += item.uri;
                }
            }
        }

        // Every result passes through the listening_to format string.
        nowString = getString(R.string.listening_to, nowString);

        return nowString;
    }

    /**
     * Looks the seek bar up again each time, then picks a case: a player not on this list gives
     * the idle state; on this list but unprepared, progress 0; prepared, the full state with
     * duration, position, title and the progress loop.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The player's title replaces the label only when nothing better is shown,
                    // meaning no title view cached, no status, or the no_track text, so a shown
                    // error message stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    // A position of 65000 puts the bar at 65000 and the label at TimeFormat's text
                    // for it, while -1 leaves the bar at 0 and the label at 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(time);

                    time = "0:00";

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        time = TimeFormat.format(duration);

                    setTotalTime(time);

                    // Start the progress updater again if we're still currently playing
                    if (audioService.isPlaying()) {
                        // Polling resumes here when the screen returns to a playing player, since
                        // the loop ends itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is set anew on each refresh; a user drag seeks only while the
                // player holds this list, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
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
                });

                // The pause button is shown only while the player is playing.
                setPlayingState(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn so that no row keeps its playing look.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; after stopping, the label is left
     * visible whatever phase the blink was in.
     */
    private void stopBlink() {
        // Clear out the blinker
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setPlayingState(boolean isPlaying) {
        // A player that is playing another list still gets the play button here.
        if (isPlaying && isPlayingCurrent())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The gate for every control update: a bound player whose playlist isSame this screen's
     * playlist.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // The text is stored even when no title view exists, so it can be saved and shown again
        // after recreation.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the row in this list, then plays it only if the adapter has an item there; without
     * an adapter or with a bad position, only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null)
            return;

        if (audioService != null) {
            // The player gets this list, and the row index travels in the play intent's
            // TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestartPlayback(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", position);
            startService(i);

            // Dropping the cached title view makes refreshControls treat the title as not yet
            // shown and take the player's text.
            titleView = null;

            // If the service isn't bound yet, the same play intent is used to bind and the
            // connection handler refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshControls();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request only when the
        // permission is now held and both pending fields are set; a denial clears them.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingPlaylistIndex != -1)
                    requestRingtone(pendingRequest, pendingPlaylistIndex);
            }
            else {
                pendingRequest = -1;
                pendingPlaylistIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play starts the list's current row, or row 0 without a list, and hands this list to
            // the player first.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                    startService(i);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the player whichever list it holds.
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                // With the player on this list, prev skips tracks in the player; otherwise only
                // this list's current row moves and the rows are redrawn, without starting
                // playback. Next works the same way.
                if (isPlayingCurrent()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.SequenceMode shuffleMode = getShuffleMode();
                // Toggles between the two modes, and the toast names the new state.
                if (shuffleMode == Playlist.SequenceMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.SequenceMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.SequenceMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back; an invalid row builds no menu at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem selected = playlist.getItem(position);
        if (selected != null) {
            menu.setHeaderTitle(selected.title);
            menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony; the notification and alarm entries don't.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_ITEM_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean hasTelephony() {
        // Check for a phone device
        TelephonyManager telephony = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // True unless a telephony manager exists and reports PHONE_TYPE_NONE, so a missing manager
        // counts as a phone.
        return !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu; INVALID_POSITION, which
        // is -1, is passed to the base class.
        int itemIndex = item.getItemId();
        if (itemIndex == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case MENU_ITEM_RINGTONE:
            if (ringtoneEnabled) {
                // With the settings permission held, the storage check follows directly; otherwise
                // the system settings screen comes first and onActivityResult continues the
                // request.
                if (canWriteSettings())
                    requestRingtone(REQUEST_RINGTONE_PERMISSION, itemIndex);
                else
                    requestWriteSettings(REQUEST_RINGTONE_PERMISSION, itemIndex);
            }
            break;
        case MENU_ITEM_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings())
                    requestRingtone(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
                else
                    requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
            }
            break;
        case MENU_ITEM_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings())
                    requestRingtone(REQUEST_ALARM_PERMISSION, itemIndex);
                else
                    requestWriteSettings(REQUEST_ALARM_PERMISSION, itemIndex);
            }
            break;
        case MENU_ITEM_SHARE_TRACK:
            if (shareEnabled) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null) {
                        String nowString = getNowPlayingText(selected);
                        // The shared text falls back to the app name when the track yields no
                        // text.
                        if (nowString.length() == 0) {
                            nowString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType(PLAIN_TEXT_TYPE);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowString);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                    break;
                }
            }
            break;
        case MENU_ITEM_PLAY_TRACK:
        case MENU_ITEM_PLAY_NOW:
            playTrack(itemIndex);
            eventName();
            getActivityTitleForAnalytics();
            break;
        case MENU_ITEM_PLAY_PAUSE:
            // Pause and stop act only on the player's current row of the list the player holds.
            if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemIndex)) {
                audioService.resumePosition = 0;
                audioService.setRestartPlayback(false);
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;
        case MENU_ITEM_STOP:
            if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
                    && playlist.isCurrentIndex(itemIndex)) {
                audioService.resumePosition = 0;
                audioService.setRestartPlayback(false);
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            break;
        case MENU_ITEM_RESTART:
            // Restart puts the position back to zero: on the player's current row by seeking and
            // clearing its cached position, on any other row only by clearing the cached position,
            // which needs the cache service.
            if (audioService != null && playlist != null) {
                boolean fromStart = false;
                if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                        cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                    fromStart = true;
                }
                else if (cacheService != null) {
                    cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                    fromStart = true;
                }

                if (fromStart) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case MENU_ITEM_TRACK_INFO:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemIndex);
                if (selected != null) {
                    // pendingTrack must be set before showDialog, because onPrepareDialog reads it
                    // to start the lookup.
                    selected.trackType.isLiveStream();
                    pendingTrack = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case MENU_ITEM_DELETE:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemIndex);
                if (selected != null) {
                    // Deletion uses the bound cache service, or a DELETE intent to it when it
                    // isn't bound.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(selected.uri);
                    }
                    else {
                        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE", null
                                , getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", selected.uri);
                        startService(intent);
                    }
                }
            }
            break;
        case MENU_ITEM_CANCEL:
            if (playlist != null && cacheService != null) {
                AudioItem selected = playlist.getItem(itemIndex);
                if (selected != null) {
                    cacheService.cancelDownload(selected.uri);
                }
            }
            break;
        case MENU_ITEM_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemIndex);
                // Only downloadable tracks that aren't live streams qualify; any other pick is
                // ignored without a message.
                if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                    // The cache service fires the play PendingIntent once the download ends, so it
                    // carries what the player needs: row index, playlist id, manager prefix,
                    // title, and a nested PendingIntent that reloads the list from its file. Fresh
                    // ids from IdGenerator keep both PendingIntents apart from each other and from
                    // earlier ones, since equal intents with equal request codes reuse one
                    // PendingIntent.
                    int requestCode = IdGenerator.nextId();

                    Playlist p = playlist;
                    String track = selected.title;
                    Intent i = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY", null, Audio591622.this, AudioService.class);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", itemIndex);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID", p.id);
                    }
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX", Audio591622_PlaylistManager.getActionPrefix());
                    if (track != null && !track.isEmpty())
                        i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", track);
                    Intent loadIntent = Audio591622_PlaylistManager.createLoadIntent(Audio591622.this, "Audio591622_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(Audio591622.this
                            , IdGenerator.nextId()
                            , loadIntent
                            , 0);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playIntent = PendingIntent.getService(Audio591622.this
                            , requestCode
                            , i
                            , 0);
                    if (playIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(selected.uri, false, true, playIntent);
                        }
                        else {
                            Intent download = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null
                                    , getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", selected.uri);
                            download.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
                            download.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT", playIntent);
                            startService(download);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        // A missing PendingIntent ends with a toast, and the pick is still
                        // reported as handled.
                        return true;
                    }
                }
            }
            break;
        case MENU_ITEM_DOWNLOAD:
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemIndex);
                if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(selected.uri);
                    }
                    else {
                        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null
                                , getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Fill in the shuffle mode submenu if it exists
        MenuItem groupItem;
        groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu sub = groupItem.getSubMenu();
            if (sub != null) {
                MenuItem item = null;
                Playlist.SequenceMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                switch (shuffleMode) {
                default:
                case SHUFFLE:
                    item = sub.findItem(R.id.shuffle_mode_on);
                    break;
                case SEQUENTIAL:
                    item = sub.findItem(R.id.shuffle_mode_off);
                    break;
                }

                if (item != null)
                    item.setChecked(true);
            }
        }

        // Fill in the repeat mode submenu if it exists
        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu sub = groupItem.getSubMenu();
            if (sub != null) {
                MenuItem item = null;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                default:
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }

                item = sub.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context-menu group ids starting at Menu.FIRST; onContextItemSelected switches on them, and
     * the row position travels separately as the item id.
     */
    private static final int MENU_ITEM_RINGTONE = Menu.FIRST;
    private static final int MENU_ITEM_NOTIFICATION = Menu.FIRST + 1;
    private static final int MENU_ITEM_ALARM = Menu.FIRST + 2;
    private static final int MENU_ITEM_SHARE_TRACK = Menu.FIRST + 3;
    private static final int MENU_ITEM_TRACK_INFO = Menu.FIRST + 5;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
    private static final int MENU_ITEM_DOWNLOAD = Menu.FIRST + 11;
    private static final int MENU_ITEM_CANCEL = Menu.FIRST + 12;
    private static final int MENU_ITEM_PLAY_TRACK = Menu.FIRST + 13;
    private static final int MENU_ITEM_PLAY_NOW = Menu.FIRST + 14;
    private static final int MENU_ITEM_PLAY_PAUSE = Menu.FIRST + 15;
    private static final int MENU_ITEM_STOP = Menu.FIRST + 16;
    private static final int MENU_ITEM_RESTART = Menu.FIRST + 17;
    private static final int MENU_ITEM_DELETE = Menu.FIRST + 18;

    private static final String PLAIN_TEXT_TYPE = "text/plain";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Create a refresh button
        if (needRefreshAction) {
            // The refresh item exists only for expandable lists; a spinner requested before the
            // menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Start the progress indicator for the refreshItem
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            // Remove the refresh button
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Shuffle picks don't set handled, so the base class also sees them; the repeat items act
        // only with a list and otherwise fall through to the base class.
        switch (item.getItemId()) {
        default:
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.SequenceMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.SequenceMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // The text comes from the player's current track when it has one, otherwise from the
            // local current item, and finally from the app name.
            String nowString = "";
            // A prepared player wins, a valid local current row comes next and the app name is the
            // last resort; the no_track text never becomes the shared text.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    nowString = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl()) {
                    // Append the URL of a web item
                    if (nowString.length() > 0)
                        nowString += " ";
                    nowString += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowString = getNowPlayingText(currentItem);
            }

            if (nowString.length() == 0) {
                nowString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType(PLAIN_TEXT_TYPE);
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowString);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expansion replaces the list, so refreshList can
            // restore it afterwards.
            savePosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        if (!handled)
            if (super.onOptionsItemSelected(item))
                handled = true;

        if (!handled)
            return false;
        else
            return true;
    }

    /**
     * The local list is marked first and shuffled when SHUFFLE is chosen. The player's own list is
     * shuffled too, unless it already has the local list's new order. The choice
     * is stored as a global preference.
     */
    private void setShuffleMode(Playlist.SequenceMode mode, String toastMessage) {
        // Store the playlist mode first
        if (playlist != null)
            playlist.sequenceMode = mode;

        // The local list is shuffled before the player's list is examined, so the order comparison
        // below sees the new local order.
        if (playlist != null && mode == Playlist.SequenceMode.SHUFFLE) {
            playlist.shuffle();
        }

        Playlist playingList = audioService != null ? audioService.getPlaylist() : null;

        // Update the playing list in case those changes aren't saved immediately
        if (playingList != null) {
            playingList.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE) {
                // If the player holds this very instance, it already has the new order and isn't
                // shuffled twice; with no local list the player's list is always shuffled.
                if (playlist != null ? !playingList.hasSameOrder(playlist) : true) {
                    playingList.shuffle();
                }
            }
        }

        setShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is written only while a lookup runs, so onCreate reads null otherwise.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If we're still showing track info, capture the scroll position
        if (showingTrackInfo && infoView != null) {
            // The scroll position is captured only while the info dialog is open; otherwise no key
            // is written and onCreate restores 0.
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata data) {
        // The lookup state is cleared at once, so a later cancel of the progress dialog finds no
        // task; the view work is posted to the main thread.
        metadataTask = null;
        pendingTrack = null;

        // Once we have the current track's metadata, show the track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newLine = System.getProperty("line.separator");

                    // The comparison uses ==, so only a null result or the exact object empty()
                    // returns counts as no metadata.
                    if (data == null || data == StreamMetadata.empty()) {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    else {
                        // Add the shoutcast information, if it exists
                        infoTitle = data.getSongTitle().length() > 0 ? item.title + newLine + newLine + data.getSongTitle() : item.title;
                        // A song title is added after two line breaks; a non-zero streamStatus
                        // reads as online, and the listener counts and bitrate each take their own
                        // line.
                        String onlineString = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoShoutcast = onlineString + newLine
                                + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, data.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, data.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, data.bitrate);
                    }

                    // Artist, album and year are always emptied here, so those sections stay
                    // hidden in the dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;

                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Whether the url differs from the last one that gave no usable metadata
    private boolean hasNewHtml(String url) {
        // A null url never counts as new.
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or without a name; otherwise the service resolves
        // the name to a path and the file's existence is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * The running metadata lookup and the track it serves; both are cleared when the lookup ends,
     * is cancelled or the screen is destroyed.
     */
    MetadataTask metadataTask;
    AudioItem pendingTrack;
    private View infoView;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is torn down for a configuration change; onPause clears it again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            // Binding is guarded by both flags, so a bind still in progress isn't repeated.
            serviceBinding = true;
            Intent i = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent; cacheConnection then starts the sync
        // task.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Start listening for playlist events
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591622.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Controls are set from the current state at once; the connection handler refreshes them
        // again when the player arrives.
        refreshControls();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll position and current track even if the process
        // ends while in the background.
        savePosition();

        configChanging = false;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when none is fully visible, goes under listIndex
            // in this activity's own preferences, separate from the global mode file.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // The list's player state name and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio591622_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Services are unbound and receivers removed, so no broadcast reaches the views of a
        // stopped screen.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable list is refreshed by the manager's last status: EXPANDED starts
        // a new expansion, SAVED a load with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591622_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Make sure we cancel our metadata request if we have one active
        if (metadataTask != null) {
            // A running lookup is cancelled and the player reference dropped before the base class
            // tears down.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The sound type comes from the request code and the row from pendingPlaylistIndex; a
        // denial or empty result sets nothing, and every path, unknown codes included, clears the
        // pending request.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending request code and type
        pendingRequest = -1;
        pendingPlaylistIndex = -1;
    }

    private void setRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; the row must exist and not be a live stream, and the
        // ringtone type also needs telephony. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selected = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    selected = playlist.getItem(itemIndex);
                if (selected != null) {
                    if (selected.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Some devices don't have telephony services
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the list's folder and the sound type; its
                    // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", selected);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(i);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the three sound types only; every caller here passes one of them, and any other
     * value throws.
     */
    private String ringtoneTypeName(int type) {
        int stringId = R.string.ringtone;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    /**
     * Created on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads; it must be set before execute.
         */
        Audio591622 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread; changed records whether any row's cache state was written,
            // so onPostExecute knows whether to redraw.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Whether caching and auto-download are enabled is read once per run.
                boolean canDownloadCurrentFile = CachePrefs.isCacheEnabled();
                boolean canDownloadQueuedFile = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    Playlist p = activity.audioService.getPlaylist();

                    boolean matchingPlaylist = activity.playlist.isSame(p);
                    // On another list a placeholder stands in for the current item, and because
                    // matchingPlaylist is false, the stop rule below applies to every playing or
                    // streaming row.
                    AudioItem currentItem = matchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        // Only items known to the cache service are checked.
                        if (activity.cacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A cached flag survives only while caching is on and its file exists;
                            // a DOWNLOADED item becomes cached when its file exists and reverts to
                            // NONE otherwise.
                            if (cacheItem.cached) {
                                // Drop the cached flag if caching is off or the file is gone
                                if (!canDownloadCurrentFile || !activity.cacheFileExists(cacheItem.fileName)) {
                                    if (!changed)
                                        changed = true;
                                    activity.cacheService.setCached(url, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!changed)
                                    changed = true;
                                // Reset to None if caching is off or the file is gone, else mark as cached
                                if (!canDownloadCurrentFile || !activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                else
                                    activity.cacheService.setCached(url, true);
                            }

                            // The state read here drives the queued and playing rules below.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only when auto-download is enabled, and only
                            // for downloadable non-stream items.
                            if (canDownloadQueuedFile && state == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads of downloadable files
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Stop items that aren't the player's current item
                                if (!matchingPlaylist || !isCurrentItem) {
                                    // Rows left PLAYING or STREAMING that the player isn't on are
                                    // set to STOPPED; for example after the player moves from row
                                    // 2 to row 3, row 2 is stopped.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    if (!changed)
                                        changed = true;
                                }
                            }
                        }

                        // Sync the current item's state with the player state
                        if (matchingPlaylist) {
                            // The player's current row is set from the player, STREAMING or
                            // PLAYING while playing and PAUSED while paused; each such write marks
                            // a change, so the list is redrawn whenever that row plays or is
                            // paused.
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player yet, so only check the cached files
                    int size = activity.playlist.size();
                    // Without a player only the file checks run, and play states are left as they
                    // are.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (activity.cacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                // The flag is kept while caching is on and the file exists, and
                                // the loop moves on to the next row.
                                if (canDownloadCurrentFile && activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setCached(url, false);
                                if (!changed)
                                    changed = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!changed)
                                    changed = true;
                                // Reset to None if caching is off or the file is gone, else mark as cached
                                if (!canDownloadCurrentFile || !activity.cacheFileExists(cacheItem.fileName))
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                else
                                    activity.cacheService.setCached(url, true);
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn on the main thread only when a state changed and the task wasn't
            // cancelled.
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
}
