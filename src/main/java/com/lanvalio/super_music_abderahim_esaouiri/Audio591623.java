/*
 * Shows one playlist of audio tracks in a RecyclerView above a player bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and time labels, and drives playback by sending
 * intents to a bound AudioService. Downloads go through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded or expanded in the background by
 * Audio591623_PlaylistManager. That manager reports back by local broadcast to
 * PlaylistManagerReceiver, which swaps in the new playlist, lines it up with the service and
 * refreshes the list. onStart binds both services and registers three local receivers, and onStop
 * saves, unbinds and unregisters; in between, most handlers do nothing until serviceConnection has
 * set audioService. Shuffle and repeat choices are kept in SharedPreferences and applied again to
 * every playlist that arrives, and a context menu sets tracks as ringtone, notification or alarm
 * sound after a two-step permission flow.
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

/**
 * The activity is its own click, track-selection and track-context-menu listener, so the control
 * buttons and the PlaylistAdapter rows all call back into this one instance and its shared fields.
 */
public class Audio591623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    //******************************************************************
    // Private constants
    //******************************************************************
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written as the track title when a stopped player should show nothing, and into the artist,
     * album and year fields of the info dialog, where an empty value hides that row.
     */
    private static final String BLANK_TITLE = "";
    /**
     * Shown in both time labels whenever there is no position or duration, for example when the
     * service reports -1 or is not playing this playlist.
     */
    private static final String EMPTY_TIME = "0:00";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. A key changed on only one
     * side drops that value across a single recreation, such as a rotation.
     */
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_POS_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCR_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String IS_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    /**
     * The one file name used for loading, for saving after expansion, for plain saving, and inside
     * the reload PendingIntent given to the service for cache-and-play, so every path reads and
     * writes the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio591623_playlist.json";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone, notification or alarm request after the user comes back.
     */
    private static final int CHILD_REQUEST_SET_RINGTONE = 50;
    /**
     * Each value serves as a context-menu group id, which onContextItemSelected switches on, and
     * as the runtime-permission request code matched in onRequestPermissionsResult. Any value not
     * listed there goes to the superclass.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Further group ids handled by onContextItemSelected. As with the groups above, the menu item
     * id carries the playlist index of the row.
     */
    private static final int MENU_AUDIO_CACHE_AND_PLAY = 11;
    private static final int MENU_AUDIO_CACHE = 12;
    private static final int MENU_AUDIO_STOP_CACHE = 13;
    private static final int MENU_AUDIO_PLAY = 14;
    private static final int MENU_AUDIO_PLAY_MULTIPLE = 15;
    private static final int MENU_AUDIO_PAUSE = 16;
    private static final int MENU_AUDIO_STOP = 17;
    private static final int MENU_AUDIO_RESTART = 18;
    private static final int MENU_AUDIO_DELETE_CACHEFILE = 19;

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog: the
     * track-info view and the spinner shown while its data is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    //******************************************************************
    // Private static variables
    //******************************************************************
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    //******************************************************************
    // Variables
    //******************************************************************
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate replaces it with AppInfo's default id, and the share
     * texts use it to name the app when no track text exists.
     */
    int appNameResId = -1;

    /**
     * Mirrors the text last written to the title view. It survives recreation through
     * STATUS_TEXT_KEY and is compared with the no_track string to decide whether the service may
     * overwrite the title.
     */
    private String statusText;

    /**
     * Set only by serviceConnection and cleared in onDestroy. While it is null, control clicks,
     * pause and stop commands and auto-play do nothing.
     */
    private AudioService audioService = null;
    private AudioServiceReceiver audioReceiver = null;

    /**
     * cacheBound is true between the cache connection's callback and onStop's unbind. cacheService
     * is set in that callback and is never cleared in the code shown, so its non-null state does
     * not prove the binding is live.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService = null;
    private AudioCacheListener cacheListener;

    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;

    /**
     * Delivers the service, ringtone and playlist-manager broadcasts inside this process;
     * receivers registered here see nothing sent with a plain Context broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on each cache-service connection and cancelled in onStop. Cancelling stops its loop
     * between items and makes onPostExecute skip the list refresh.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Created together with the track-info dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView = null;

    // Audio track info dialog info
    int trackInfoScrollY;
    /**
     * Values shown in the track-info dialog. showTrackInfo sets them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides the heading, line and text
     * of any that are null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; it is non-null while the spinner dialog stands. It is
     * saved as a Parcelable, so after recreation onCreate and the restored spinner start the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the spinner is cancelled and in onDestroy,
     * and cleared by showTrackInfo once results arrive.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last stream whose metadata request failed. It is set from the task's error
     * callback, and volatile makes that write visible to other threads. onPrepareDialog skips a
     * new request for the same URI.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist must be expanded by the playlist manager rather than built
     * in place. It decides whether onStop saves, whether onRestart polls the manager, and whether
     * the refresh item appears.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playlist refresh or service connection starts track 0 if the service is
     * idle. A specific auto-play index takes priority over it.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while a configuration-change
     * recreation is under way, and reset on every onPause.
     */
    private boolean retainingConfig;

    /**
     * The menu command (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and playlist position that
     * wait on a permission. Both carry state across dialogs, the system settings screen and the
     * permission callback; -1 means none, and every denial, cancel or completion resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created in onCreate from R.id.recycler. Many methods read its adapter without a null check,
     * so the layout must always contain this view.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when the menu removed it;
     * startRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it once the item is found. It is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be displayed. Both dialog dismiss paths clear it,
     * and onCreate uses it to accept a saved playlist of any age.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * The playlist shown in the list. It is replaced whole by manager broadcasts or by the
     * service's own instance when both describe the same list, so the two may end up sharing one
     * object.
     */
    private Playlist playlist;

    /**
     * Views found lazily and cached. onStop nulls titleView and seekBar so the next use looks them
     * up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One reused Toast, so quick shuffle or repeat toggles replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Tints for player icons and time text. applyToolbarColor sets them from the toolbar theme or
     * swatch; mainColor marks active controls, and secondaryColor marks inactive shuffle and
     * repeat indicators.
     */
    private int mainColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is raised before bindService and serviceBound is raised in the connection
     * callback, so onStart does not issue a second bind while one is pending; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked when building and handling the context menu and the options menu
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Phase of the blinking time label; the blinker runnable flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. It is used to
     * run dialog work from task callbacks on the UI thread.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation time
    private int rotation = -1;

    // Track to auto play, taken from the starting intent
    private int autoPlayTrackIndex = -1;

    //******************************************************************
    // Public overridden methods
    //******************************************************************

    @Override
    public final void onTrackSelected(int index)
    {
        // A negative index, such as -1 for a row without a position, is ignored.
        if (index < 0) { return; }

        // playTrackAt both moves the playlist's current index and, when the service is bound,
        // tells it to play that index.
        this.playTrackAt(index);

        final String eventName = Audio591623.getEventName();
        final String eventLabel = this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist get no menu at all, because the handlers below all look
        // the item up by this index.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            // Blank line in RecyclerView
            return;
        }

        AudioItem playlistItem = this.playlist.getItem(position);
        if (playlistItem != null) {
            // Only a row with an item gets its title as the header and a track-info entry.
            // menu.add takes group, item id, order and title; the group is the command and the
            // item id is the position, which onContextItemSelected reads back.
            menu.setHeaderTitle(playlistItem.title);
            menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only where isPhoneCapable holds, which includes devices without any
        // telephony service.
        if (this.ringtoneEnabled && this.isPhoneCapable()) {
            menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio591623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Only the write-settings screen is handled here. Its result code is ignored, and
        // canWriteSettings is checked again because the user may have left without granting.
        switch (requestCode) {
            case CHILD_REQUEST_SET_RINGTONE: {
                // Result of the request to grant permission for setting ringtones
                if (this.canWriteSettings()) {
                    // Re-execute the request (if still valid)
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        // Re-entering requestTrackPermission moves on to the storage permission,
                        // or acts at once if that is already granted.
                        this.requestTrackPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else {
                    // Permission still missing, so the pending ringtone request is dropped.
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
            }
        }

        // Called for every request code, so results the base activity started still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        final String eventName;
        if (view == null) { return; }
        final int id = view.getId();
        // Play hands the service this playlist first, so the track index sent next refers to these
        // rows; resumePosition 0 starts from the beginning. With no playlist, index 0 is sent.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;

                // Play current track
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                eventName = Audio591623.getEventName();
                final String eventLabel = this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause and stop go to the service as intents even if it is playing another
                // playlist.
                this.startService((new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass())));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService((new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass())));
            }
        }
        else if (id == R.id.prev) {
            // If service playing playlist use service to maintain playlist, otherwise, step back here
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Step backwards within the playlist
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // If service playing playlist use service to maintain playlist, otherwise, step forward here
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Step forward within the playlist
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle
            Playlist.SequenceMode playlistMode = this.getSavedSequenceMode();
            if (playlistMode == Playlist.SequenceMode.SEQUENTIAL) {
                this.setSequenceMode(Playlist.SequenceMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setSequenceMode(Playlist.SequenceMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Toggle repeat
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            // Cycles through the modes on each tap: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
            // ALL_TRACKS back to OFF, with a toast for each.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 marks an item not added with a playlist position, so it belongs to the
        // superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The item id is the playlist index, the group id is the command
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case MENU_TRACK_INFO: {
                Playlist pl = this.playlist;
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(id);
                    if (audioItem != null) {
                        boolean isStream = audioItem.trackType.isLiveStream();

                        // Show track information
                        this.pendingItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            case MENU_RINGTONE: {
                if (this.ringtoneEnabled) {
                    // Setting a sound takes two steps: the system write-settings grant, through
                    // requestWriteSettingsPermission and onActivityResult, then the storage
                    // permission in requestTrackPermission.
                    if (this.canWriteSettings()) {
                        this.requestTrackPermission(MENU_RINGTONE, id);
                    }
                    else {
                        // Ask for permission
                        this.requestWriteSettingsPermission(MENU_RINGTONE, id);
                    }
                }
                return true;
            }

            case MENU_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestTrackPermission(MENU_NOTIFICATION, id);
                    }
                    else {
                        // Ask for permission
                        this.requestWriteSettingsPermission(MENU_NOTIFICATION, id);
                    }
                }
                return true;
            }

            case MENU_ALARM: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestTrackPermission(MENU_ALARM, id);
                    }
                    else {
                        // Ask for permission
                        this.requestWriteSettingsPermission(MENU_ALARM, id);
                    }
                }
                return true;
            }

            case MENU_SHARE: {
                if (this.shareEnabled) {
                    // Share text comes from getListeningText. An empty result is replaced with the
                    // app name in the listening_to string, and a chooser-free ACTION_SEND intent
                    // is started.
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Get item
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Build content text
                            String text = this.getListeningText(audioItem);
                            if (text.length() == 0) {
                                // Set default content
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                            }

                            // Set intent extras
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }

            // Cache-and-play wraps a play intent in a PendingIntent and hands it to the cache
            // service with the download. The intent carries track index, playlist id, manager
            // action prefix, title and a reload PendingIntent for the stored playlist file.
            case MENU_AUDIO_CACHE_AND_PLAY: {
                Playlist pl = this.playlist;
                if (pl == null) {
                    return true;
                }
                AudioItem audioItem = pl.getItem(id);
                // Downloads are skipped for items that are not downloadable and for live streams,
                // in all three download paths.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.trackType.isLiveStream()) {
                    return true;
                }

                // A fresh request code for each PendingIntent keeps it from matching an earlier
                // one, which Android would otherwise return instead of a new one with these
                // extras.
                int intentId = IdGenerator.nextId();
                String audioItemTitle = audioItem.title;

                intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", id);
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                if (pl != null) {
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID", pl.id);
                }
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX", Audio591623_PlaylistManager.getActionPrefix());
                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", audioItemTitle);
                }

                Intent loadIntent = Audio591623_PlaylistManager.createLoadIntent(this, Audio591623.PLAYLIST_FILENAME);
                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                        this, IdGenerator.nextId(), loadIntent, 0));

                final PendingIntent pendingIntent = PendingIntent.getService(
                        this, intentId, intent, 0);
                if (pendingIntent == null) {
                    // Can't get a new pending intent
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG)
                            .show();
                    return true;
                }

                // Download the track, then play it through the pending intent
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {
                    Intent cacheIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(cacheIntent);
                }
                // Only this case and the two play cases break instead of returning, so only they
                // reach the shared lines after the switch.
                break;
            }

            case MENU_AUDIO_CACHE: {
                Playlist pl = this.playlist;
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Direct download using cache service if already bound to cache service
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        // Queue the intent to download the audio item
                        Intent cacheIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }

            case MENU_AUDIO_STOP_CACHE: {
                Playlist pl = this.playlist;
                // Cancelling needs the bound cache service; without it the command does nothing.
                if (pl != null && this.cacheService != null) {
                    AudioItem audioItem = pl.getItem(id);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case MENU_AUDIO_PLAY:
            case MENU_AUDIO_PLAY_MULTIPLE: {
                // Both play commands go through playTrackAt, which updates the index and, if
                // bound, starts the service.
                this.playTrackAt(id);
                break;
            }

            case MENU_AUDIO_PAUSE: {
                Playlist pl = this.playlist;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so acting on another row leaves playback alone.
                if (this.audioService != null && pl != null
                        && pl.isSame(this.audioService.getPlaylist()) && pl.isCurrentIndex(id)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setRestartPlayback(false);

                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                return true;
            }

            case MENU_AUDIO_STOP: {
                Playlist pl = this.playlist;
                if (this.audioService != null && pl != null
                        && pl.isSame(this.audioService.getPlaylist()) && pl.isCurrentIndex(id)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setRestartPlayback(false);

                    // Stop player
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    return true;
                }
                return true;
            }

            case MENU_AUDIO_RESTART: {
                Playlist pl = this.playlist;
                if (this.audioService != null && pl != null) {
                    boolean reset = false;
                    // On the playing track, the service seeks to 0 and the cached resume position
                    // is reset. For any other row only the cached position is reset, which needs
                    // the cache service.
                    if (pl.isSame(this.audioService.getPlaylist()) && pl.isCurrentIndex(id)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setRestartPlayback(false);

                        // Seek back to the beginning
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(pl.getUri(id), 0);
                        }
                        reset = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(pl.getUri(id), 0);
                        reset = true;
                    }

                    // The list redraws only after a reset, so rows reflect their new position.
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case MENU_AUDIO_DELETE_CACHEFILE: {
                Playlist pl = this.playlist;
                if (pl != null) {
                    AudioItem audioItem = pl.getItem(id);
                    if (audioItem != null) {
                        // Direct delete using cache service if already bound to cache service
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        // Queue the intent to delete the cached file
                        Intent cacheIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                        this.startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only from cache-and-play and the play commands.
        Audio591623.getEventName();
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before any receiver is registered; onStart and onStop use it to register and
        // unregister the three receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        //================================
        // Toolbar
        //================================
        this.setToolbarTitle(R.string.Audio591623_activity_title);

        //================================
        // Set up player
        //================================
        final ViewStub stub = this.findViewById(R.id.music_controls);
        // The player bar is inflated from a stub. NO_ID keeps the id declared by the layout root
        // instead of replacing it, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause may already be cached from earlier lookups; every control found gets this
        // activity as its click listener, and a missing one is skipped.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(Audio591623.this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(Audio591623.this);
        }
        ImageButton button = this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio591623.this);
        }
        button = this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio591623.this);
        }
        button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(Audio591623.this);
        }
        button = this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(Audio591623.this);
        }

        //================================
        // Setup RecyclerView
        //================================
        this.recycler = this.findViewById(R.id.recycler);
        // The adapter is attached later by refreshList, once a playlist exists.
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getDefaultId(this);
        }

        //================================
        // Get saved parameters
        //================================
        boolean showTrackInfo;

        // Restores dialog state, status text and menu flags saved by onSaveInstanceState. A
        // restored pendingItem counts as showing track info, because its fetch restarts.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(Audio591623.SHOW_TRACK_INFO_KEY);
            this.showingTrackInfo = showTrackInfo;

            this.lastBadHtml = savedInstanceState.getString(Audio591623.LAST_BAD_HTML_KEY);

            this.pendingItem = savedInstanceState.getParcelable(Audio591623.GETTING_TRACK_INFO_KEY);
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(Audio591623.TRACK_INFO_TITLE_KEY);
            this.trackInfoAlbum = savedInstanceState.getString(Audio591623.TRACK_INFO_ALBUM_KEY);
            this.trackInfoArtist = savedInstanceState.getString(Audio591623.TRACK_INFO_ARTIST_KEY);
            this.trackInfoYear = savedInstanceState.getString(Audio591623.TRACK_INFO_YEAR_KEY);
            this.trackInfoShoutcast = savedInstanceState.getString(Audio591623.TRACK_INFO_SHOUTCAST_KEY);
            this.trackInfoDescription = savedInstanceState.getString(Audio591623.TRACK_INFO_DESCR_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(Audio591623.TRACK_INFO_SCROLL_POS_Y_KEY, 0);

            // Set onscreen status text
            this.statusText = savedInstanceState.getString(Audio591623.STATUS_TEXT_KEY);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(Audio591623.START_PROGRESS_KEY);
            this.needRefreshAction = savedInstanceState.getBoolean(Audio591623.REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState.getBoolean(Audio591623.IS_EXPANDABLE_PLAYLIST);
        }
        else {
            showTrackInfo = false;
        }

        //================================
        // Check for auto play track
        //================================
        Intent intent = this.getIntent();
        if (intent != null) {
            // A launching intent may ask for one track to auto-play; -1 means none, and
            // refreshList or the service connection consumes it once.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //================================
        // Get playlist parameters
        //================================
        this.autoPlayFirst = false;
        // If the manager is idle, work starts here. If it is already loading or expanding, this
        // instance waits for its broadcast and only restores the flags and spinner.
        if (!Audio591623_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load or expand the playlist; either way the result is sent by broadcast
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591623_track_types,
                    R.array.Audio591623_track_files);
            // Expandable playlists are loaded from the saved file first; the receiver handles the
            // loaded or not-loaded result, and the refresh item is enabled.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Accept a saved playlist of any age when the activity is re-created to show track info
                this.loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // There is no playlist to expand, build it from the resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio591623/playlist_1030964_879380_591623";
                Playlist.PlaylistExpander resourceBuilder = pe.fromResources(this,
                        R.array.Audio591623_track_files,
                        R.array.Audio591623_track_titles,
                        R.array.Audio591623_track_descriptions,
                        R.array.Audio591623_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.sequenceMode = this.getSavedSequenceMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // New creation. Check to see if we can expand the playlist
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591623_track_types,
                        R.array.Audio591623_track_files);
            }
            if (Audio591623_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Volume keys used for volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup banner ad
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once, at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take colours from the toolbar theme; onToolbarSwatchReady may
        // apply a swatch later.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            // A managed dialog is built once and reused until removeDialog; onPrepareDialog fills
            // trackInfoView on each showing. OK and cancel both clear showingTrackInfo so it isn't
            // restored.
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Audio591623.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio591623.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // The spinner is indeterminate. Cancelling it stops the fetch, drops the pending
                // item and removes the dialog, so the next request builds a new one and restarts a
                // task.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio591623.this.pendingTask != null) {
                            Audio591623.this.pendingTask.cancel(true);
                            Audio591623.this.pendingTask = null;
                            Audio591623.this.pendingItem = null;
                            Audio591623.this.removeDialog(Audio591623.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share if needed
        if (this.shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            {
                // Modify to always visible
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh item only exists for expandable playlists
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Delayed banner ad load
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Banner load is repeated when the base activity signals a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancel the track info task
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // Clear the reference to pending item and audio service
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            // Repeat choices apply only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            }

            // Shuffle choices are applied even without a playlist, and the item is still passed to
            // the superclass.
            case R.id.shuffle_mode_off: {
                this.setSequenceMode(Playlist.SequenceMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setSequenceMode(Playlist.SequenceMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService((new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass())));
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";

                // Check for a playing item
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningText(this.playlist.getCurrentItem());
                }

                // Falls back to the app name when neither source yields text.
                if (text.length() == 0) {
                    // Set default content
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
                }

                // Set intent extras
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                this.startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Save the list position so that it will be restored if the expander returns the same playlist
                this.savePlaylistState();

                // Expand playlist. This also handles the progress spinner
                this.expandPlaylist();
                Audio591623.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                handled = false;
        }
        // Unhandled items go to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list scroll position, player state and current track on every pause so
        // refreshList and later starts can read them.
        this.savePlaylistState();

        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each optional field shows its heading, divider line and text only when it is non-empty,
        // and hides all three otherwise, so the dialog never shows an empty section.
        if (id == DIALOG_TRACK_INFO) {
            // Set audio track information text
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title is replaced with the track_has_no_title text
                    // instead of a blank line.
                    textView.setText(
                            this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                    this.trackInfoTitle :
                                    this.getString(R.string.track_has_no_title)
                    );
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artist = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(this.trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView album = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(this.trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView year = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(this.trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(this.trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descrHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descrLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.VISIBLE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(this.trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio591623.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descrHeading != null) {
                        descrHeading.setVisibility(View.GONE);
                    }
                    if (descrLine != null) {
                        descrLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start the task to load the track info
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams get a metadata request unless their URI failed last time or is
                // null; then the dialog opens at once with empty metadata.
                if (audioItem.trackType.isLiveStream()) {
                    // Skip the request if this stream returned bad metadata last time
                    if (!this.differsFromLastBad(audioItem.uri)) {
                        // Show an empty track information dialog as before
                        this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                    else {
                        this.pendingItem = audioItem;
                        MetadataFetchTask.ResultListener resultListener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onMetadataLoaded(final StreamMetadata result) {
                                // The success callback hands the result to showTrackInfo, which
                                // posts the dialog switch to the UI thread.
                                Audio591623.this.showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onMetadataError(final String failedUri, final int errorCode) {
                                // Remember the failing stream so it isn't requested again. The
                                // task goes on to deliver StreamMetadata.empty().
                                Audio591623.this.lastBadHtml = failedUri;
                            }
                        };

                        // The task is recorded before it starts, so cancelling the spinner or
                        // destroying the activity can cancel it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
                        this.pendingTask = metadataTask;
                        metadataTask.execute(audioItem.uri);
                    }
                }
                else {
                    this.pendingItem = audioItem;
                    // The tags go to the info dialog's artist, album and year.
                    TrackInfoCallback resultListener = new TrackInfoLoadCallback(this, audioItem);

                    // Asset tracks are opened as file descriptors under the playlist folder;
                    // openFd raises an IOException when the asset is missing or cannot be opened
                    // that way.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(resultListener);
                        this.pendingTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while a
                            // null or empty folder uses the uri alone. Rebuilt while its list still
                            // loads, the screen has no folder yet: no asset is found.
                            if (this.playlist == null) {
                                throw new FileNotFoundException("No playlist folder yet");
                            }
                            String folder = this.playlist.folder;
                            String assetPath = (folder != null && !"".equals(folder)) ? (folder + "/" + uri) : uri;
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio591623.this.showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other tracks are read by URI.
                        FileMetadataTask streamTask = new FileMetadataTask(resultListener);
                        this.pendingTask = streamTask;

                        streamTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // No item to get information for. The removal is posted so the dialog isn't
                // discarded while the showDialog call that led here is still showing it, and a
                // toast says that no info could be had.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check relevant items in shuffle mode sub menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.SequenceMode playlistMode = this.getSavedSequenceMode();
                int subItemId = playlistMode == Playlist.SequenceMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Check relevant items in repeat mode sub menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // OFF keeps the default entry; the other modes pick their own.
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        break;
                    }
                    case ONE_TRACK: {
                        subItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are the MENU_ commands passed on by requestTrackPermission. An empty
        // result array, which Android returns when the request is interrupted, counts as denial.
        switch (requestCode) {
            case MENU_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The callback carries no position, so the track comes from pendingTrackIndex
                    // stored when the request began.
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, granted or not, so a stale index can't be reused by a later
        // request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back from the background, an expandable playlist asks the manager what
        // happened meanwhile, and the ad is refreshed.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // Check for playlist expanded while the activity was stopped in the background
            PlaylistStatus status = Audio591623_PlaylistManager.getStatus(this);
            // EXPANDED runs the expansion again through expandPlaylist, which also shows the
            // spinner; SAVED reloads the file with a one-day maximum age.
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load from file
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a non-null pending item is saved, so a missing key means no fetch was running.
        AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null) {
            outState.putParcelable(Audio591623.GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(Audio591623.LAST_BAD_HTML_KEY, this.lastBadHtml);
        outState.putBoolean(Audio591623.SHOW_TRACK_INFO_KEY, this.showingTrackInfo);
        // The scroll offset is read live from the dialog while it shows; otherwise the last known
        // value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(Audio591623.TRACK_INFO_SCROLL_POS_Y_KEY, this.trackInfoScrollY);
            }
        }
        outState.putString(Audio591623.TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(Audio591623.TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(Audio591623.TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(Audio591623.TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(Audio591623.TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(Audio591623.TRACK_INFO_DESCR_KEY, this.trackInfoDescription);

        outState.putBoolean(Audio591623.START_PROGRESS_KEY, this.startProgressWhenReady);
        outState.putBoolean(Audio591623.REFRESH_ACTION_KEY, this.needRefreshAction);
        outState.putBoolean(Audio591623.IS_EXPANDABLE_PLAYLIST, this.playlistExpandable);

        outState.putString(Audio591623.STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get player type to use
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to local service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the whole time the activity is started; its connection
        // starts the cache sync task.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver to get player updates
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        // Register Set Ringtone receiver to handle requests result
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Register Playlist Manager receiver to get playlists
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Update onscreen controls
        this.updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Remember playlist
        if (this.playlistExpandable && !Audio591623_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Stop the cache sync task
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Close local service
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Unregister audio service broadcast receiver
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        // Unregister set ringtone broadcast receiver
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropped view references are looked up again on the next start; a null seekBar also ends
        // the progress updater chain.
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        // -1 means the swatch gave no toolbar colour, and the player background keeps its current
        // colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Set toolbar color for player too
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply custom UI colors
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    //******************************************************************
    // Private static methods
    //******************************************************************
    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //******************************************************************
    // Private methods
    //******************************************************************
    private void refreshList()
    {
        // If there isn't a list, nothing to do.
        if (this.recycler == null) {
            return;
        }

        // Create the adapter, or hand the new playlist to the existing one
        if (this.recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio591623);
            this.recycler.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Restore saved index
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check for auto play option
        Playlist playlist = this.playlist;
        // Auto-play needs a bound service; if it isn't bound yet, serviceConnection handles the
        // same request on connection.
        if (playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSame(this.audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on another playlist.
                // Paused on this playlist leaves the user's paused track alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }
                // The index is consumed whether or not it played, so a later refresh can't start
                // it again.
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean isPlaying = playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    private Playlist.SequenceMode getSavedSequenceMode()
    {
        // With a preferences file the stored name, or SEQUENTIAL by default, is parsed; valueOf
        // throws for an unknown name. The playlist, service and SEQUENTIAL fallback runs only if
        // no preferences object is returned.
        Playlist.SequenceMode sequenceMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            sequenceMode = Playlist.SequenceMode.valueOf(prefs.getString(Audio591623.PREF_PLAYLIST_MODE, Playlist.SequenceMode.SEQUENTIAL.name()));
        }
        if (sequenceMode == null) {
            if (this.playlist != null) {
                sequenceMode = this.playlist.sequenceMode;
            }
            else if (this.audioService != null) {
                sequenceMode = this.audioService.getSequenceMode();
            }
            else {
                sequenceMode = Playlist.SequenceMode.SEQUENTIAL;
            }
        }
        return sequenceMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Same lookup as the sequence mode, with OFF as the stored default and the final fallback.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(Audio591623.PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs()
    {
        // A named file separate from getPreferences, which holds list position and player state.
        return this.getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity", MODE_PRIVATE);
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Load serialized playlist asynchronously using the Audio591623 playlist manager
        Intent playlistIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.action.LOAD", null, this, Audio591623_PlaylistManager.class);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", Audio591623.PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        this.startService(playlistIntent);
    }

    private void expandPlaylist()
    {
        // Expand playlist asynchronously using the Audio591623 playlist manager
        Intent playlistIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio591623_PlaylistManager.class);

        // Before starting, the manager is given a playlist carrying this screen's path, saved
        // modes and owner; the intent adds the four resource array ids and asks for a save
        // afterwards.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio591623/playlist_1030964_879380_591623";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.sequenceMode = this.getSavedSequenceMode();
        pe.repeatMode = this.getSavedRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        Audio591623_PlaylistManager.setCurrentPlaylist(pe.build());

        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591623_track_files);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591623_track_titles);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591623_track_descriptions);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591623_track_types);

        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", Audio591623.PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);

        // Start refresh
        this.startRefreshProgress();
    }

    private void applyToolbarColor(final int textColor)
    {
        // Get main and secondary colors from text color
        if (textColor == -1) {
            // Set color from toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.mainColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        }
        else {
            this.mainColor = textColor;
        }
        // The secondary colour equals the main one unless the toolbar theme gives a secondary text
        // colour derived from it.
        this.secondaryColor = this.mainColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.mainColor);
        }

        // Get player view elements
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.mainColor);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.mainColor);
        }
        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.mainColor);
        }
    }

    /**
     * Builds the listening text with any album, artist and year in parentheses. With title T,
     * album A and artist R: "T (A, R)"; with only artist R and year Y: "T (R, Y)". Without a title
     * the URI alone is used.
     */
    private String getListeningText(AudioItem audioItem)
    {
        String content = "";
        if (audioItem != null) {
            // Build content text
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the link to the track if it has one
                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += audioItem.uri;
                }
                content = title;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    content = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when the content is
        // empty.
        return this.getString(R.string.listening_to, content);
    }

    private boolean differsFromLastBad(final String url) {
        // A null URL returns false, so a stream without a URI is treated like the last failed one
        // and gets empty metadata without a request.
        return url != null && !url.equals(this.lastBadHtml);
    }

    private boolean cacheFileExists(final String fileName)
    {
        // True only with a bound cache service, a non-empty name and a file present at the path
        // the service gives for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Called from task callbacks and from UI code. Pending state is cleared at once, and all view
     * and dialog work is posted to the handler to run on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // The info task is done
        this.pendingTask = null;
        this.pendingItem = null;

        // Update info from the UI thread
        if (this.handler != null) {
            this.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Audio591623.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String shoutcast;
                            // Null metadata, or the StreamMetadata.empty() object compared by
                            // reference, shows only the track title and no stream section.
                            if (metadata == null || metadata == StreamMetadata.empty()) {
                                // Default metadata
                                Audio591623.this.trackInfoTitle = audioItem.title;
                                shoutcast = BLANK_TITLE;
                            }
                            else {
                                // Show shoutcast info
                                String newline = System.getProperty("line.separator");
                                // A non-empty song title from the stream goes below the track
                                // title, after one blank line.
                                Audio591623.this.trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                        audioItem.title + newline + newline + metadata.getSongTitle() :
                                        audioItem.title;
                                // The stream section has five lines: online or offline status from
                                // streamStatus, current and unique listeners, peak, maximum, and
                                // bitrate.
                                shoutcast = Audio591623.this.getString(metadata.streamStatus != 0 ?
                                                    R.string.metadata_status_online :
                                                    R.string.metadata_status_offline) +
                                            newline +
                                            Audio591623.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                            newline +
                                            Audio591623.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                            newline +
                                            Audio591623.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                            newline +
                                            Audio591623.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                            }

                            Audio591623.this.trackInfoShoutcast = shoutcast;
                            // Artist, album and year are cleared, so onPrepareDialog hides those
                            // rows for every result delivered here.
                            Audio591623.this.trackInfoArtist = BLANK_TITLE;
                            Audio591623.this.trackInfoAlbum = BLANK_TITLE;
                            Audio591623.this.trackInfoYear = BLANK_TITLE;

                            Audio591623.this.trackInfoDescription = audioItem.description;

                            // A new dialog starts at the top; showDialog triggers onPrepareDialog,
                            // which fills the view from these fields.
                            Audio591623.this.trackInfoScrollY = 0;
                            Audio591623.this.showingTrackInfo = true;
                            Audio591623.this.showDialog(DIALOG_TRACK_INFO);
                            Audio591623.this.differsFromLastBad(audioItem.uri);
                        }
                    }
            );
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (this.audioService != null && this.playlist != null) {
            // Check if audio service is playing the same playlist
            result = this.playlist.isSame(this.audioService.getPlaylist());
        }
        return result;
    }

    private void playTrackAt(final int index)
    {
        // The index moves even without a bound service, so the row highlights; playback starts
        // only if the adapter finds an item and the service is set.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            // The service gets this playlist and a zero resume position so the index in the intent
            // refers to these rows from the start.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setRestartPlayback(false);

            // Play the track
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Set new title
            this.titleView = null;

            // Bind to the service if not bound yet, otherwise update the controls now
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, keeping the playing track current,
     * but only when the service's playlist is absent or describes the same list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null) {
            // Get the playlist used by the audio service
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshIds();
                // If the service already holds this.playlist, no index mapping is needed; if its
                // playlist is a different list, nothing changes.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Keep the current track index
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise that item is found in the new list by identity, then by
                    // URI; -1 if none.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        // Look up the track playing in the audio service
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // The current index is set only when found; for example, a playing track
                    // absent from the new list leaves its index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Keep the player state in step with the service
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached when the service has no playlist or the same list; the service then plays
            // from the new object with a zero resume position.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void setAsRingtone(final int pos, final int type)
    {
        // Setting a sound needs external storage mounted; otherwise a toast names the sound type
        // that failed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // Get item
                AudioItem item = null;
                if (this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }

                if (item != null) {
                    // Live streams can't become sounds, and the ringtone type is refused on
                    // devices that aren't phone capable.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(
                                        R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)
                                ),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set item as ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // Set mode
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Update icon
        this.updateRepeatIcon(repeatMode);

        // Save it
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio591623.PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the mode is stored before any later read.
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setSequenceMode(final Playlist.SequenceMode mode, final String message)
    {
        // Set mode
        if (this.playlist != null) {
            this.playlist.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist pl = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (pl != null) {
            pl.sequenceMode = mode;
            // The service's playlist is shuffled only when its order differs from the local one;
            // when both are the same object it was already shuffled above.
            if (mode == Playlist.SequenceMode.SHUFFLE && (this.playlist == null || !pl.hasSameOrder(this.playlist))) {
                // Shuffle the audio service playlist
                pl.shuffle();
            }
        }

        // Update icon
        this.updateShuffleIcon(mode);

        // Save it
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio591623.PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show message
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Service connection to bind to the audio service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes from the binder's serviceRef; null checks follow because get() may
            // return null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the player if there is a current item
            updateControls();

            // Resumes the blinking time label if this playlist is paused in the service.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync the local playlist with the service playlist
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // If the service holds a non-empty copy of this list, its instance is adopted so
                // both share one index and state; an empty or missing playlist is replaced with
                // ours.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSame(pl)) {
                        playlist = pl;

                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);

                        // Refresh the displayed playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                else {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                }

                // Play at auto play track index if set. This trumps regular auto play
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Update shuffle and repeat icons using saved or service modes
            updateShuffleIcon(getSavedSequenceMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is set up with a cache file and a load request, then the sync task
            // checks the playlist's cache states against it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.requestLoad("Audio591623_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute.
            cacheSyncTask.activity = Audio591623.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Unhook the audio cache service
            cacheBound = false;
            // Only the flags are cleared; cacheService keeps its last reference.
            cacheListener = null;
        }
    };

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before Android M the write-settings permission is granted at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        // The command and track are stored first, because the grant returns later through
        // onActivityResult.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Open the system screen to grant the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + Audio591623.this.getPackageName()));

                                Audio591623.this.startActivityForResult(intent, Audio591623.CHILD_REQUEST_SET_RINGTONE);
                                break;
                            }

                            // Cancel and any button other than OK drop the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Clear the pending request and track index
                                Audio591623.this.pendingRequestCode = -1;
                                Audio591623.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Clear the pending request and track index
                        Audio591623.this.pendingRequestCode = -1;
                        Audio591623.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void requestTrackPermission(int requestCode, final int position)
    {
        // Stored before any dialog, because the permission result arrives later in
        // onRequestPermissionsResult without the position.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first;
            // OK then requests the permission with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio591623.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio591623.this.pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Clear the pending request code and track index
                                        Audio591623.this.pendingRequestCode = -1;
                                        Audio591623.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                // Clear the pending request code and track index
                                Audio591623.this.pendingRequestCode = -1;
                                Audio591623.this.pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale needed: the permission is requested at once, and
            // onRequestPermissionsResult completes the command.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission already granted
        switch (requestCode) {
            case MENU_RINGTONE: {
                this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case MENU_NOTIFICATION: {
                this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case MENU_ALARM: {
                this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener dialogListener,
            final DialogInterface.OnCancelListener cancelListener
    )
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setTrackTitle(final String newText)
    {
        // Save the status text
        this.statusText = newText;

        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(newText);
        }
    }

    private void setCurrentTime(final String newText)
    {
        // The time view is found on first use and cached; if missing, the text is dropped.
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(newText);
        }
    }

    private void setTotalTime(final String newText)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(newText);
        }
    }

    private void showToast(final String text)
    {
        if (text != null && text.length() > 0) {
            // Empty or null text shows nothing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "" , Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updateControls()
    {
        // Set onscreen controls
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Not playing this playlist: the seek bar is disabled and zeroed, the times show 0:00
            // and the title says no track.
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                // Service is not playing this playlist
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                // Set empty time display
                this.setCurrentTime(Audio591623.EMPTY_TIME);
                this.setTotalTime(Audio591623.EMPTY_TIME);

                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();

                // Tell adapter that it has new data
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player; -1 from either shows
                // 0:00.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Take the title from the audio service if none is shown
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // Set current time display
                    int currentPosition = this.audioService.getCurrentPosition();
                    String currentTimeFormatted;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        currentTimeFormatted = TimeFormat.format(currentPosition);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTimeFormatted = Audio591623.EMPTY_TIME;
                    }
                    this.setCurrentTime(currentTimeFormatted);

                    // Set total time display
                    int totalTime = this.audioService.getDuration();
                    String totalTimeFormatted = totalTime != -1 ? TimeFormat.format(totalTime) : Audio591623.EMPTY_TIME;
                    this.setTotalTime(totalTimeFormatted);
                    // While playing, the updater is scheduled once per second and keeps
                    // rescheduling itself.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                            {
                                // Only user drags seek; the label follows the thumb even when the
                                // service plays another list.
                                if (fromUser && audioService != null) {
                                    if (Audio591623.this.isPlayingThisPlaylist()) {
                                        // Service is playing this playlist, so seek there
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        }
                );
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while this playlist is the one playing; any other playing list shows
        // the play button.
        if (isPlaying) {
            isPlaying = this.isPlayingThisPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.SequenceMode playlistMode)
    {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        // SHUFFLE only recolours the icon with the main colour; the other cases also reset the
        // drawable and use the secondary colour.
        switch (playlistMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE: {
                button.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView image = this.findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }

        // OFF shows the plain icon in the secondary colour, ALL_TRACKS the plain icon in the main
        // colour, ONE_TRACK the repeat-one icon in the main colour.
        switch (repeatMode) {
            case OFF: {
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS: {
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                image.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK: {
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                image.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                image.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            // Only the three RingtoneManager types have names; any other type throws.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    private boolean isPhoneCapable()
    {
        // Devices without a telephony service are treated as phone capable
        boolean capable = true;
        // A missing telephony service leaves the result true; otherwise a phone type other than
        // NONE counts as capable.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            capable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return capable;
    }

    private void savePlaylist()
    {
        // Save the playlist asynchronously using the Audio591623 playlist manager
        Intent playlistIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.action.SAVE", null, this, Audio591623_PlaylistManager.class);
        playlistIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", Audio591623.PLAYLIST_FILENAME);
        // The manager saves the playlist it is handed here, so this must run before startService.
        Audio591623_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(playlistIntent);
    }

    private void savePlaylistState()
    {
        // Save the index
        if (this.layoutManager != null) {
            // -1, when no row is fully visible, is stored as 0.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save playlist state
                    if (this.playlist != null) {
                        // Player state and current track are written beside the list position in
                        // the same commit.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshProgress()
    {
        // The menu item must exist when it is time to set the animation
        this.startProgressWhenReady = this.refreshItem == null;

        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private void stopRefreshProgress()
    {
        // Collapsing needs the menu item; the flag is cleared in any case.
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        // If we stopped refreshing, we should not be waiting to start refreshing
        this.startProgressWhenReady = false;
    }

    private void stopBlink()
    {
        // Nothing is stopped until the time view has been found, and the label is left visible
        // after stopping.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();

            // Make sure it is turned on now
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //******************************************************************
    // Inner and Anonymous Classes
    //******************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Broadcast receiver for receiving status updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this playlist.
            String action = intent.getAction();

            // Only messages about the playlist shown here are of interest
            if (!Audio591623.this.isPlayingThisPlaylist()) {
                return;
            }

            // Listen for playing update
            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateStr = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
                intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlayerState.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState) {
                    // Preparing shows the new title and pause button and resets time and seek bar,
                    // since the new track has no position yet.
                    case Preparing: {
                        if (audioService != null) {
                            Audio591623.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio591623.this.updatePlayPauseButtons(true);

                        Audio591623.this.stopBlink();

                        if (Audio591623.this.seekBar != null) {
                            Audio591623.this.seekBar.setProgress(0);
                        }
                        Audio591623.this.setCurrentTime(Audio591623.EMPTY_TIME);
                        break;
                    }

                    // Playing refreshes all controls, which also starts the position updater.
                    case Playing: {
                        Audio591623.this.updateControls();
                        Audio591623.this.updatePlayPauseButtons(true);
                        Audio591623.this.stopBlink();
                        break;
                    }

                    // Paused shows the play button and blinks the time label.
                    case Paused: {
                        Audio591623.this.updatePlayPauseButtons(false);

                        if (Audio591623.this.blinker != null) {
                            Audio591623.this.blinker.start();
                        }
                        break;
                    }

                    // Stopped zeroes the time and seek bar, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped: {
                        // Set empty time display
                        if (Audio591623.this.seekBar == null) {
                            Audio591623.this.seekBar = Audio591623.this.findViewById(R.id.seekbar);
                        }
                        if (Audio591623.this.seekBar != null) {
                            Audio591623.this.seekBar.setProgress(0);
                        }
                        Audio591623.this.setCurrentTime(Audio591623.EMPTY_TIME);

                        Audio591623.this.updatePlayPauseButtons(false);

                        Audio591623.this.stopBlink();
                        if (Audio591623.this.statusText != null && !Audio591623.this.statusText.equals(
                                Audio591623.this.getString(R.string.no_track))) {
                            Audio591623.this.setTrackTitle(Audio591623.BLANK_TITLE);
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = Audio591623.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Listen for position update
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only when the bar is known.
                if (Audio591623.this.seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
                    Audio591623.this.seekBar.setProgress(currentPosition);
                    Audio591623.this.setCurrentTime(TimeFormat.format(currentPosition));
                }
            }

            // Listen for now playing text
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text shows no_track. A stopped player that still shows a
                // real title shows a blank title instead.
                String text = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio591623.this.getString(R.string.no_track);
                }
                else if (Audio591623.this.audioService != null && Audio591623.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio591623.this.statusText != null && !Audio591623.this.statusText.equals(
                        Audio591623.this.getString(R.string.no_track))) {
                    text = Audio591623.BLANK_TITLE;
                }
                Audio591623.this.setTrackTitle(text);
            }

            // Listen for new item
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }

            // Listen for error message
            else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String message = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio591623.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receives the results of the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Shuffle and repeat modes are read before the swap, so a playlist that arrives with
            // its own modes is given the saved ones.
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before the swap: true when the service holds
                // no playlist or the same list as the one shown.
                boolean sameService = Audio591623.this.audioService != null &&
                        (Audio591623.this.audioService.getPlaylist() == null ||
                        Audio591623.this.audioService.getPlaylist().isSame(Audio591623.this.playlist));

                // Save repeat and sequence mode
                Playlist.RepeatMode repeatMode = Audio591623.this.getSavedRepeatMode();
                Playlist.SequenceMode sequenceMode = Audio591623.this.getSavedSequenceMode();

                // The manager passes the playlist through its static current-playlist slot, not
                // through the intent.
                Playlist loadedPlaylist = Audio591623_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio591623.this.playlist = loadedPlaylist;

                    // Keep repeat and sequence mode
                    Audio591623.this.playlist.repeatMode = repeatMode;
                    Audio591623.this.playlist.sequenceMode = sequenceMode;

                    // Sync audio service with the loaded playlist
                    Audio591623.this.syncServicePlaylist(Audio591623.this.playlist);

                    // refreshList reattaches the data, restores scroll and runs any pending
                    // auto-play.
                    Audio591623.this.refreshList();

                    Audio591623.this.updateShuffleIcon(Audio591623.this.getSavedSequenceMode());
                    Audio591623.this.updateRepeatIcon(Audio591623.this.getSavedRepeatMode());

                    // Re-save so the repeat and sequence modes persist
                    Audio591623.this.savePlaylist();

                    if (sameService) {
                        Audio591623.this.audioService.setPlaylist(Audio591623.this.playlist);
                        Audio591623.this.audioService.resumePosition = 0;
                    }

                    Audio591623.this.updateControls();

                    // Resumes the blinking time label when this playlist is paused in the service.
                    if (Audio591623.this.audioService != null && Audio591623.this.isPlayingThisPlaylist() && Audio591623.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio591623.this.blinker != null) {
                            Audio591623.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist. Expand the playlist
                Audio591623.this.expandPlaylist();
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving, because the expand intent asked the
                // manager to save after expanding.
                boolean sameService = Audio591623.this.audioService != null &&
                        (Audio591623.this.audioService.getPlaylist() == null ||
                        Audio591623.this.audioService.getPlaylist().isSame(Audio591623.this.playlist));

                // Save repeat and sequence mode
                Playlist.RepeatMode repeatMode = Audio591623.this.getSavedRepeatMode();
                Playlist.SequenceMode sequenceMode = Audio591623.this.getSavedSequenceMode();

                Playlist expandedPlaylist = Audio591623_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Keep repeat and sequence mode
                    Audio591623.this.playlist = expandedPlaylist;
                    Audio591623.this.playlist.repeatMode = repeatMode;
                    Audio591623.this.playlist.sequenceMode = sequenceMode;

                    // Sync audio service with the expanded playlist
                    Audio591623.this.syncServicePlaylist(Audio591623.this.playlist);

                    Audio591623.this.refreshList();
                    Audio591623.this.updateShuffleIcon(Audio591623.this.getSavedSequenceMode());
                    Audio591623.this.updateRepeatIcon(Audio591623.this.getSavedRepeatMode());

                    if (sameService) {
                        Audio591623.this.audioService.setPlaylist(Audio591623.this.playlist);
                        Audio591623.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager gave no playlist.
                Audio591623.this.stopRefreshProgress();
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591623.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check if the error status is for a load, save or expand
                String statusStr = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
                // The error's status says which operation failed; only a failed expansion has a
                // spinner to stop.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            // Nothing to do
                            break;
                        }

                        case ERROR_EXPANDING: {
                            Audio591623.this.stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Reconciles the cache states of the playlist items with the cache service
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services from a worker thread without locking.
         */
        Audio591623 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both cache preference values are read once for the whole pass.
                final boolean hasStorage = CachePrefs.isCacheEnabled();
                final boolean automaticCaching = CachePrefs.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // Get the item the service is playing for this playlist
                    boolean servicePlaysThisList = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is used as the
                    // current item.
                    AudioItem streamItem = servicePlaysThisList ? this.activity.audioService.getCurrentItem() : AudioItem.none();

                    int nItems = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < nItems && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(streamItem);
                            // Only URIs the cache service knows are reconciled; others are
                            // skipped.
                            if (this.activity.cacheService.isAvailable(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    // The cached flag is dropped when caching is disabled or
                                    // the file no longer exists.
                                    if (!(hasStorage && this.activity.cacheFileExists(item.fileName))) {
                                        // Cached file is gone
                                        this.activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasStorage && this.activity.cacheFileExists(item.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // With automatic caching on, queued downloadable non-stream items
                                // are requested again.
                                if (automaticCaching && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Requeue the download
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!servicePlaysThisList || !isCurrent)) {
                                    // Not playing anymore
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this playlist takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and no
                            // change otherwise.
                            if (servicePlaysThisList && isCurrent) {
                                // Sync state with the current track
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = this.activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int nItems = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < nItems && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (hasStorage && this.activity.cacheFileExists(item.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasStorage && this.activity.cacheFileExists(item.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            // Tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Update UI. This is invoked on the UI thread after the background computation finishes.
        @Override
        protected final void onPostExecute(Object result)
        {
            // A changed state redraws the list unless the task was cancelled, for example by
            // onStop.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each run flips the time label between visible and invisible. start() runs on pause, and
     * stop() runs when playback moves on.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Nothing blinks until the time view is known.
                    if (currentTimeView != null) {
                        int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        Audio591623.this.currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Moves seek bar and time label to the service position and posts itself again after one
     * second while playing. It ends when playback stops, the service is gone or onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio591623.this.audioService != null) {
                if (Audio591623.this.seekBar != null) {
                    int pos = Audio591623.this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00.
                    if (pos != -1) {
                        Audio591623.this.seekBar.setProgress(pos);
                        Audio591623.this.setCurrentTime(TimeFormat.format(pos));
                    }
                    else {
                        Audio591623.this.seekBar.setProgress(pos);
                        Audio591623.this.setCurrentTime(Audio591623.EMPTY_TIME);
                    }

                    if (Audio591623.this.audioService.isPlaying()) {
                        Audio591623.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
