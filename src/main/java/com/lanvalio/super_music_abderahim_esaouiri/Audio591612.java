/*
 * Shows one audio playlist as a list with transport controls, and drives playback by sending
 * action intents to a bound AudioService, whose local broadcasts flow back into the seek bar,
 * buttons and title. The playlist is built straight from resource arrays, or, when it is
 * expandable, it comes from Audio591612_PlaylistManager, which loads, expands and saves it and
 * reports through broadcasts that replace the shared playlist field. A bound AudioCacheService
 * handles downloads, and a background task reconciles its per-track states. onStart binds both
 * services and registers the receivers, and onStop unbinds and unregisters them. Ringtone,
 * notification and alarm choices pass through a settings-permission step, then a
 * storage-permission step.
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
 * Acts as its own click listener for the control buttons. Through refreshTrackList it is also the
 * row-tap and context-menu listener handed to PlaylistAdapter, so taps and long presses on a row
 * land in this class.
 */
public class Audio591612 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Request codes for the storage permission, one per sound type. requestStoragePermission and
     * onRequestPermissionsResult map each one back to a RingtoneManager type, and the code also
     * rides in pendingRequestCode while the settings screen is open.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Result code for the system write-settings screen. It is distinct from 1 to 3, so
     * onActivityResult can tell it apart and then resume the storage step.
     */
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    /**
     * Contents of the track-info dialog (id 2). The tag callback or showTrackInfo writes them and
     * onPrepareDialog reads them. They are saved to and restored from the instance bundle, so the
     * dialog shows the same text after a rebuild. trackInfoScrollY is the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info the loading dialog (id 3) is fetching. It must be set before showDialog(3),
     * because onPrepareDialog reads it to choose the loader. A non-null value restored in onCreate
     * sets doRefresh there.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so that cancelling the loading dialog or destroying the
     * screen can call cancel(true) on it.
     */
    MetadataTask pendingTask;
    /**
     * URI of the last stream whose metadata fetch failed. Declared volatile so that a write made
     * on another thread is seen by the next isNewBadHtml check. It is saved and restored with the
     * bundle.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog should be showing. The OK button and cancel clear it, and
     * onSaveInstanceState reads the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet looked up. onCreate replaces it with AppInfo.getDefaultId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    private int toolbarColor;
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * refreshAnimating records a spinner request made before refreshMenuItem existed.
     * needRefreshAction decides whether the refresh item stays in the menu. When resumePending is
     * true, refreshTrackList and onServiceConnected play track 0. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean refreshAnimating, needRefreshAction, resumePending, retainingInstance;
    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved, restored and compared against the no_track placeholder.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * -1 in both means no ringtone request is pending. The pair survives the trip to the system
     * settings screen and the permission prompt, and every end of that chain resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPlaylistIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another one.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Tints for the controls until applyAccentColors replaces them. primaryTint colors active
     * icons and text, and secondaryTint colors the inactive shuffle and repeat icons.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * serviceBound is set only by onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart does not bind a second time before the connection arrives, and onStop
     * still unbinds a bind that is still pending.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment the cache service connects until onStop or a disconnect.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    private boolean titleBlinkVisible = false;
    private AudioCacheListener cacheSession;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity. Loader
     * callbacks use it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the elapsed-time view between visible and invisible. startTitleBlink runs it
     * while the player is paused on this playlist, and resetTitleBlink stops it and leaves the
     * view visible.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is read before it flips. Starting from false, the first tick hides the
                // view and the next one shows it.
                int visibility = titleBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used once,
     * by refreshTrackList or onServiceConnected, whichever first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Self-rescheduling progress tick. It copies the service position into the seek bar and the
     * time text, then posts itself again 1000 ms later, but only while the service is playing, so
     * the chain ends on its own at pause or stop. syncPlayerViews starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means there is no position yet, and the time then
                    // reads 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormat.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Row tap from PlaylistAdapter. A negative index, such as a position the adapter could not
     * resolve, is ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackSelected(int playlistIndex) {
        if (playlistIndex < 0) {
            return;
        }

        playTrack(playlistIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text for one track. With a title, any non-empty album, artist and year
     * follow in parentheses in that order, and a web URL is appended after a space. Without a
     * title the URI alone is used. The result is passed through the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Song", no album, artist "Band" and year "1999" give "Song (Band,
                // 1999)". When all three are empty the title stays bare and no parentheses are
                // added.
                if (hasAlbum || hasArtist || hasYear) {
                    String description = title + " (";

                    if (hasAlbum) {
                        description += album;

                        if (hasArtist) {
                            description += ", " + artist;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;

                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                    title = description;
                }

                if (audioItem.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackDescription = title;
            } else {
                // With no title the URI stands in. When the URI is also empty the description
                // stays "" and only the listening_to wording remains.
                String audioUri = audioItem.uri;
                if ((audioUri != null) && (audioUri.length() > 0)) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action, and the item id
     * carries the playlist index, which onContextItemSelected reads back with getItemId. An
     * invalid index or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {
        if ((playlist != null) && playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem = playlist.getItem(playlistIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info, offered only when the index resolves to an item.
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, the same check
            // setRingtoneFromItem makes again later.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted and a request
     * is still pending, the chain moves on to the storage step with the saved code and index;
     * otherwise the pending pair is dropped. Every request code also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SYSTEM_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPlaylistIndex != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingPlaylistIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPlaylistIndex = -1;
                }

                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and mode toggles, chosen by view id. Every service command is an intent
     * whose action comes from the bound service's getters and whose target is that service's
     * runtime class. With no bound service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the activity's playlist to the service first, so the service plays
                // this list even if it held another one, and it resets resumePosition. The track
                // index is the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist it moves the track itself. Otherwise
                // only the local cursor moves and the list repaints; nothing starts playing.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not from the playlist, so the toggle
                // follows what was last saved. Shuffle flips between its two values.
                Playlist.SequenceMode shuffle = loadShuffleMode();
                if (shuffle == Playlist.SequenceMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.SequenceMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.SequenceMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeat = loadRepeatMode();

                switch (repeat) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles every track-menu entry. The item id is the playlist index, and -1 marks items from
     * elsewhere, which go to the base class. Groups 1 to 3 start the ringtone chain, 4 shares, 6
     * shows info, and 11 to 19 drive downloads, playback and the cache. Each handled group returns
     * true, even when it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info: the progress dialog starts loading the info
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(playlistIndex);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    // The item has to be stored before showDialog(3), because onPrepareDialog for
                    // the loading dialog reads pendingTrackItem to pick the loader.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent;
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 share one pattern. When system settings can already be written,
                // the storage step runs at once; otherwise the user is first asked to allow
                // writing settings. Each group carries its own request code, so the right sound
                // type is set at the end.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, playlistIndex);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, playlistIndex);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, playlistIndex);
                    }
                }
                return true;
            }

            case 4: {
                // Share sends plain text through ACTION_SEND. A failed lookup shows a toast
                // instead, and the message depends on whether the playlist or the item was
                // missing.
                if (shareMenuEnabled) {
                    intent = null;
                    int toastMessageId = 0;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String trackDescription = describeItem(audioItem);
                            // When describeItem yields nothing, the app name stands in for the
                            // track.
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            toastMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastMessageId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else if (toastMessageId != 0) {
                        Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            case 11: {
                // Download the track, then play it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    // Only downloadable, non-live items are fetched. Any other item falls through,
                    // and the entry returns true without effect.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // play intent and the nested load intent do not match, and do not replace,
                        // an earlier intent with the same action.
                        final int requestId = IdGenerator.nextId();

                        final Playlist playlistToPlay = this.playlist;
                        final String title = audioItem.title;

                        Intent loadIntent;
                        PendingIntent postDownloadIntent;

                        // Intent that starts playback once the download is complete
                        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when there is one, and a nested
                        // service PendingIntent that runs the manager's load of the playlist file.
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", playlistIndex);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);

                        if (playlistToPlay != null) {
                            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID", playlistToPlay.id);
                        }

                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591612_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", title);
                        }

                        loadIntent = Audio591612_PlaylistManager.createLoadIntent(this, "Audio591612_playlist.json");
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // The cache service fires this PendingIntent, which starts playback of the
                        // chosen index.
                        postDownloadIntent = PendingIntent.getService(this, requestId, intent, 0);

                        if (postDownloadIntent != null) {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent that holds the URI, the autoplay flag
                            // and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, postDownloadIntent);
                            } else {
                                // Ask the cache service to download the file
                                intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
                                intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT", postDownloadIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Let the user know we couldn't play the audio file
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download without playback. The fallback is the same DOWNLOAD intent,
                        // with AUTOPLAY false and no PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }

                        // Ask the cache service to download the file without playing it
                        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((this.playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                // Groups 14 and 15 both start the track, the same as a row tap.
                playTrack(playlistIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track; for any other row the entry does nothing. Before the command is
                // sent, resumePosition is zeroed and restart playback is switched off.
                if ((audioService != null) && (this.playlist != null)
                        && this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            case 17: {
                if ((audioService != null) && (this.playlist != null)
                        && this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }

            case 18: {
                // Reset the saved playback position of the track
                if ((audioService != null) && (this.playlist != null)) {
                    boolean updated = false;

                    // For the current track of the playing list, the service also seeks to 0 and
                    // the cache's stored position is cleared. For any other row only the cache
                    // position is cleared, and that needs the bound cache service.
                    if (this.playlist.isSame(audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(this.playlist.getUri(playlistIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(this.playlist.getUri(playlistIndex), 0);
                        updated = true;
                    }

                    // The list repaints only when a position was actually reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when there is one, and otherwise a
                        // DELETE intent carrying the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        // Ask the cache service to delete the file
                        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Sets up the screen in this order: base setup, the inflated control bar and its listeners,
     * the list, restored state, then the playlist. A list that is not expandable is built at once
     * from resources; an expandable one is requested from the manager service. When the manager is
     * already busy, the playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591612_activity_title);

        // The controls live in a ViewStub. setInflatedId(NO_ID) leaves the inflated root with the
        // id from its own layout, and a null result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updatePlayPauseButtons switches
        // their visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton updateShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (updateShuffleButton != null) {
            updateShuffleButton.setOnClickListener(this);
        }

        ImageButton updateRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (updateRepeatButton != null) {
            updateRepeatButton.setOnClickListener(this);
        }

        // The layout must hold R.id.recycler: the next line uses the result without a check, and
        // later methods take this view for granted.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        boolean doRefresh;
        if (savedInstanceState != null) {
            // On a rebuild, doRefresh starts as the saved dialog flag and turns true when an info
            // load was in flight. Later in this method it selects a zero max age for the playlist
            // load.
            doRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = doRefresh;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                doRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again at once, before any service binds.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            doRefresh = false;
        }

        Intent mainIntent = this.getIntent();
        if (mainIntent != null) {
            // AutoPlayTrack picks a track to start once the playlist and the service are both
            // ready; it is -1 when absent.
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
            mainIntent.getBooleanExtra("fromNotification", false);
        }

        this.resumePending = false;

        // A load or expansion already under way in the manager is not started a second time.
        if (!Audio591612_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are read from the saved playlist file through the manager, and the
            // refresh action is kept so the user can expand again.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591612_track_types, R.array.Audio591612_track_files);
            if (playlistExpandable) {
                // Example: a fresh start, or a rebuild with no info dialog, gives a max age of one
                // day (DAY_IN_MILLIS). A rebuild while the info dialog was open or loading gives
                // 0.
                needRefreshAction = true;

                // Reload at most once a day, unless track info is pending
                startPlaylistLoad(!showingTrackInfo && !doRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built in place from four parallel resource arrays, takes the
                // saved shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio591612/playlist_1030964_879380_591612";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio591612_track_files,
                        R.array.Audio591612_track_titles, R.array.Audio591612_track_descriptions,
                        R.array.Audio591612_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.sequenceMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out again; on a rebuild they came from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591612_track_types,
                        R.array.Audio591612_track_files);
            }

            // While the manager is expanding, the refresh spinner is restored.
            if (Audio591612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyAccentColors take the tint from the toolbar theme until the palette
        // delivers a real color.
        applyAccentColors(-1);
    }

    /**
     * Managed dialogs: onCreateDialog builds each id once, and onPrepareDialog fills it on every
     * showDialog. Id 2 is the info dialog, whose view is kept in trackInfoView so it can be filled
     * and its scroll offset read. Id 3 is the indeterminate loading dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int whichButton) {
                            // Closing the dialog with OK or back clears the flag, so a later
                            // rebuild does not reopen it.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the task with interruption and
                        // removes the dialog, so the next request builds a fresh one. With no task
                        // running, the cancel changes nothing.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned as an action with its icon when enabled, and removed otherwise. The refresh
     * item is kept only while needRefreshAction is set, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A task that is still running is cancelled, and the item and service references are dropped
     * when the screen goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.SequenceMode shuffleMode = (item.getItemId() == R.id.shuffle_mode_on
                        ? Playlist.SequenceMode.SHUFFLE : Playlist.SequenceMode.SEQUENTIAL);
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                switch (item.getItemId()) {
                    case R.id.repeat_mode_off: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                    }

                    case R.id.repeat_mode_single: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    }

                    case R.id.repeat_mode_all: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                    }

                    default: {
                        repeatMode = null;
                        break;
                    }
                }

                // Repeat changes need a playlist; without one, handled stays false and the base
                // class receives the item.
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh: {
                // Refresh saves the list position and player state, then asks the manager to
                // expand the playlist again.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";

                // Share prefers the service's now-playing text once the service is prepared,
                // leaving out the no_track placeholder, and appends the current item's URI when it
                // is a web URL. Without a prepared service it describes the playlist's current
                // item, and as a last resort it names the app.
                if ((audioService != null) && (audioService.isPrepared())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = describeItem(audioItem);
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Every pause stores the first fully visible row and the player state, so refreshTrackList can
     * scroll back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog for these ids, so dialog 2 is refilled from the current fields and
     * dialog 3 starts a new load each time it opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                final View theView;

                // Filled only while showingTrackInfo is set. Artist, album, year, stream and
                // description each show their heading, divider and text only when the value is
                // non-empty, and all three are hidden otherwise. The title falls back to
                // track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    theView = trackInfoView;

                    TextView titleView = (TextView) theView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = theView.findViewById(R.id.artist_heading);
                    View artistLine = theView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) theView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = theView.findViewById(R.id.album_heading);
                    View albumLine = theView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) theView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = theView.findViewById(R.id.year_heading);
                    View yearLine = theView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) theView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = theView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = theView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) theView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = theView.findViewById(R.id.description_heading);
                    View descriptionLine = theView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) theView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) theView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the views are laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Starts the load that fits the item: live streams fetch station metadata, asset
                // tracks read tags through an asset descriptor, and other tracks read tags from
                // their URI. Every path ends in showTrackInfo or the tag callback, which replace
                // this dialog with dialog 2.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // A stream that failed last time is not fetched again. Example: stream A
                        // fails, so lastBadHtml holds A. Asking for A's info again shows the empty
                        // result at once, while asking for stream B fetches, and if B fails the
                        // mark moves to B.
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            MetadataFetchTask.ResultListener fetchListener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onMetadataLoaded(StreamMetadata metaData) {
                                    showTrackInfo(audioItem, metaData);
                                }

                                @Override
                                public final void onMetadataError(String html, int errorCode) {
                                    // Records the failing URI. isNewBadHtml then returns false for
                                    // it until a different stream fails. The task goes on to
                                    // deliver StreamMetadata.empty().
                                    lastBadHtml = audioItem.uri;
                                }
                            };

                            MetadataFetchTask task = new MetadataFetchTask(fetchListener);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;

                    // Tag callback. Null info is handled like empty stream metadata. Otherwise the
                    // tags fill the fields on the handler thread; the item's title is used when
                    // the tags have none, and the item's description is always kept.
                    TrackInfoCallback loadListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfoLoaded(final TrackInfo info) {
                            // No tags at all: the item's own info is shown.
                            if (info == null) {
                                showTrackInfo(audioItem, StreamMetadata.empty());
                                return;
                            }
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = ((info.title != null) && (info.title.length() > 0)) ? info.title : audioItem.title;
                                        trackInfoAlbum = info.album;
                                        trackInfoArtist = info.artist;
                                        trackInfoYear = info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetLoadTask = new AssetMetadataTask(loadListener);
                        pendingTask = assetLoadTask;
                        try {
                            String audioFilename;
                            String filename = audioItem.uri;
                            // Rebuilt while its list still loads, the screen has no folder yet: no asset is found
                            if (this.playlist == null) {
                                throw new FileNotFoundException("No playlist folder yet");
                            }
                            // Example: folder "tracks" and file "a.mp3" give "tracks/a.mp3", while
                            // an empty or null folder leaves "a.mp3".
                            String playlistFolder = this.playlist.folder;
                            if ((playlistFolder == null) || "".equals(playlistFolder)) {
                                audioFilename = filename;
                            } else {
                                audioFilename = playlistFolder + "/" + filename;
                            }

                            assetLoadTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(audioFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    FileMetadataTask loadTask = new FileMetadataTask(loadListener);
                    pendingTask = loadTask;
                    loadTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // With no pending item, for example after the load was cancelled, the loading
                // dialog is removed through the handler rather than from inside its own prepare
                // call, and a toast says that no info could be had.
                if (handler != null) {
                    handler.post(new Audio591612ToastTask(this));
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the radio entries that match the saved shuffle and repeat
     * modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.SequenceMode shuffleMode = loadShuffleMode();
                if (shuffleMode != Playlist.SequenceMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the runtime storage prompt. Only a first result of PERMISSION_GRANTED sets the
     * sound, and an empty result array does nothing. The pending pair is cleared for every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // pendingPlaylistIndex holds the playlist index saved by requestStoragePermission,
                // not a RingtoneManager type.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setRingtoneFromItem(this.pendingPlaylistIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setRingtoneFromItem(this.pendingPlaylistIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setRingtoneFromItem(this.pendingPlaylistIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingPlaylistIndex = -1;
    }

    /**
     * When returning to an expandable list, an EXPANDED status expands again, a SAVED status
     * reloads the file with a one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio591612_PlaylistManager.loadStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything the info dialogs need. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise no offset is stored, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and player type 0, binds the cache service, both with
     * BIND_AUTO_CREATE, then registers three local receivers. Each receiver is created only while
     * its field is null, and onStop unregisters and clears it, so registration stays paired.
     * syncPlayerViews then paints the controls from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerViews();
    }

    /**
     * Mirrors onStart in reverse. An expandable list is saved unless the manager is already saving
     * or expanding, the cache task is cancelled, both services are unbound and the receivers
     * unregistered. The cached title and seek bar views are cleared, so the next sync looks them
     * up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean saved = Audio591612_PlaylistManager.isSavingOrExpanding(this);
            if (!saved) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds when only a bind request is outstanding, since bindService was already
        // called with this connection.
        if (serviceBound || bindRequested) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means the palette produced no color. The control bar then keeps its background, and the
     * accent is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int accentColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException, and the callers here pass only the three types handled.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return ringtoneTypeName;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the result there is always
     * true.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    /**
     * Defaults to true when no TelephonyManager is returned; otherwise a phone type of
     * PHONE_TYPE_NONE means no telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the path
     * the service gives for that name. PlaylistCacheTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * False for a null URI, so no fetch starts, and false for the URI that failed last; any other
     * URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are skipped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Common end point for every info load. It clears the pending task and item, then, on the
     * handler's thread, swaps the loading dialog for dialog 2. Metadata other than
     * StreamMetadata.empty() adds the station name and the listener figures. Artist, album and year
     * are emptied.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metaData) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackShoutcast;

                    // The comparison is by reference, so only the object StreamMetadata.empty()
                    // returns counts as no metadata.
                    if ((metaData != null) && (metaData != StreamMetadata.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Station" with song title "Song" gives "Station",
                        // two line breaks, then "Song". An empty song title leaves just "Station".
                        trackInfoTitle = (metaData.getSongTitle().length() > 0)
                                ? (item.title + newLine + newLine + metaData.getSongTitle())
                                : item.title;

                        int status = metaData.streamStatus;
                        // Any non-zero streamStatus reads as online. The stream section lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String onlineStatus = getString((status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast =
                                onlineStatus + newLine + getString(R.string.metadata_current_listeners, metaData.currentListeners,
                                        metaData.uniqueListeners) + newLine
                                        + getString(R.string.metadata_peak_listeners, metaData.peakListeners) + newLine
                                        + getString(R.string.metadata_max_listeners, metaData.maxListeners) + newLine
                                        + getString(R.string.metadata_bitrate, metaData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackInfoShoutcast = trackShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the dim tint. SHUFFLE keeps the icon and uses the accent
     * tint. Any other value resets the icon with the dim tint and returns early.
     */
    private void updateShuffleIcon(Playlist.SequenceMode shuffle) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color = secondaryTint;
            switch (shuffle) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                }
                case SHUFFLE: {
                    color = primaryTint;
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which can be the
     * same object after onServiceConnected. The service's list is reshuffled only when
     * hasSameOrder reports that its order differs from the local list. The mode is stored under
     * PLAYLIST_MODE with commit, which writes synchronously, and a toast shows when a message is
     * given.
     */
    private void setShuffleMode(Playlist.SequenceMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.sequenceMode = shuffle;
            if (shuffle == Playlist.SequenceMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.sequenceMode = shuffle;
            if (shuffle == Playlist.SequenceMode.SHUFFLE) {
                boolean rebuild;
                if (playlist != null) {
                    rebuild = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    rebuild = true;
                }

                if (rebuild) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the dim tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, and both end with the accent tint from the final setColorFilter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = secondaryTint;
            switch (repeat) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, refreshes the icon and stores
     * REPEAT_MODE. Both the options menu and the toggle button go through here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * The view is looked up once and cached; when it is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Works out both tints, then paints the controls. With -1 and a resolvable toolbar theme,
     * primaryTint becomes that theme's text color; with no theme it keeps its last value; with a
     * real accent it becomes the accent. secondaryTint is the theme's secondary text color for
     * that primary, or equals primary. Shuffle and repeat get the secondary tint here, and
     * updateModeIcons later applies their per-mode tint.
     */
    private void applyAccentColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                primaryTint = accentColor;
            }
        } else {
            primaryTint = accentColor;
        }
        secondaryTint = primaryTint;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), primaryTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryTint);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryTint);
        }
    }

    /**
     * First step of the ringtone chain on API 23 and up. The code and index are stored, then a
     * confirm dialog offers the system settings screen for this package, whose answer comes back
     * through onActivityResult. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPlaylistIndex = playlistIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user allow writing system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
                        break;
                    }

                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPlaylistIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPlaylistIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Second step, which needs WRITE_EXTERNAL_STORAGE. When it is already granted, the sound is
     * set at once and both pending values are cleared. Otherwise the runtime request goes out, and
     * onRequestPermissionsResult finishes the job, reading the track index from
     * pendingPlaylistIndex. When a rationale is due, the user confirms first.
     */
    private void requestStoragePermission(int requestCode, int playlistIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingPlaylistIndex = playlistIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Writing the file needs access to the external storage
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Reads the code from the field rather than the parameter, because
                                // the click happens later; the field keeps that value unless the
                                // chain was reset.
                                ActivityCompat.requestPermissions(Audio591612.this, permissions, pendingRequestCode);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPlaylistIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPlaylistIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // Already granted: the sound is set now, with no prompt.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            this.pendingRequestCode = -1;
            this.pendingPlaylistIndex = -1;
        }
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and telephony exists for the ringtone type. The first
     * failure becomes a long toast; for example, an index of -1 fails isValidIndex and shows
     * error_could_not_get_selected_item. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int playlistIndex, int ringtoneType) {
        String requestError = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem ringtoneItem;
                if (this.playlist.isValidIndex(playlistIndex)) {
                    ringtoneItem = this.playlist.getItem(playlistIndex);
                } else {
                    ringtoneItem = null;
                }

                if (ringtoneItem != null) {
                    if (ringtoneItem.trackType.isLiveStream()) {
                        requestError = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Devices without telephony (such as Wi-Fi only tablets) can't have ringtones.
                            requestError = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    requestError = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                requestError = getString(R.string.error_no_playlist);
            }
        } else {
            requestError = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        }

        if (requestError != null) {
            Toast.makeText(this, requestError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the item yet, the request is
     * kept in refreshAnimating, and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start it once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Asks the manager for a fresh expansion. A new list with the saved modes becomes the
     * manager's current playlist, and the EXPAND intent carries the four resource arrays, the
     * playlist file name and a flag to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.EXPAND", null, context,
                Audio591612_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio591612/playlist_1030964_879380_591612";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.sequenceMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio591612_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591612_track_files);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591612_track_titles);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591612_track_descriptions);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591612_track_types);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591612_playlist.json");
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not through the intent, so it
     * has to be set before startService.
     */
    private void savePlaylistToFile() {
        Intent intent;

        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.SAVE", null, this,
                Audio591612_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591612_playlist.json");
        Audio591612_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Puts the current playlist into the list and settles auto-play. The first call creates the
     * adapter with this activity as all three listeners, and later calls swap its playlist. The
     * list then scrolls back to the listIndex stored by savePlaybackState. Nothing plays until
     * both a playlist and the service are present.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591612));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
        if (appPrefs != null) {
            int listIndex = appPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A launch track plays only when the service is stopped, or paused on another
            // playlist. Example: AutoPlayTrack 2 while the service is paused on this same list
            // leaves it paused, yet the index is still used up.
            if (this.autoPlayTrack >= 0) {
                boolean serviceIsPlayingPlaylist = playlist.isSame(audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceIsPlayingPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending resume there is nothing more to do.
                if (!this.resumePending) {
                    return;
                }

                boolean serviceIsPlayingPlaylist = playlist.isSame(audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !serviceIsPlayingPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.resumePending = false;
        }
    }

    /**
     * Sets the current index locally, then sends PLAY for it. The item is looked up through the
     * adapter, so nothing is sent when the list has no adapter or the index yields no item, and
     * nothing is sent without a bound service either, though the local index has already moved.
     * After sending, an unbound service is bound with the same intent; otherwise the views resync
     * at once.
     */
    private void playTrack(int playlistIndex) {
        Playlist playlist = this.playlist;
        Intent intent;

        // Set the playlist's current track
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        // If there's no track to play, don't do anything
        AudioItem audioItem = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(playlistIndex);
        }
        if (audioItem == null) {
            return;
        }

        // Set the playlist in the audio service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestartPlayback(false);
        } else {
            return;
        }

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        // Tell the service what track to play
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", playlistIndex);

        startService(intent);

        // Dropped so the next sync looks up the title view again and refreshes it.
        trackTitleView = null;

        if (!this.serviceBound) {
            // If the audio service isn't bound yet, bind it.
            this.bindRequested = true;
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        } else {
            syncPlayerViews();
        }
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service while keeping its place. When the
     * service holds a different list that isSame accepts, its current track is found in the new
     * list and becomes the new current index. When isSame rejects the list, the service is left
     * alone. With no service list, the new list is simply set. The player state is copied across
     * before the list is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshIds();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist, by index, item or URI
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The lookup order is the service index while it still matches the service's
                    // current item, then the item, then its URI. Example: the service list sits at
                    // index 4, but its current item now appears at 6 in the new list; indexOf
                    // finds 6, and if that fails, indexOfUri matches by URI.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * On connect, the service is taken from the binder's serviceRef. When the service already
     * holds a non-empty list that isSame as ours, that object replaces ours, so both sides share
     * one instance. When it holds no list or an empty one, ours is given to it. A different list
     * is left playing. The mode icons are refreshed last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            syncPlayerViews();

            // A player paused on this list makes the elapsed time blink again.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startTitleBlink();
            }

            // Re-sync the service playlist with this one
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist;
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Set up the audio service to play the current list
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                }

                // A pending auto-play wins over a resume, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Asks the manager to load the saved playlist file with a maximum age. Results arrive as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent;

        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.action.LOAD", null, this,
                Audio591612_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591612_playlist.json");
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Stores into the activity's own preferences from getPreferences, separate from the named file
     * getAppPrefs opens. When no row is fully visible, findFirstCompletelyVisibleItemPosition
     * gives -1 and 0 is stored. Player state and current track are stored only when there is a
     * playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, with SEQUENTIAL when none is stored. A stored name that is not a
     * SequenceMode constant makes valueOf throw. The fallbacks to the playlist, the service and
     * SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.SequenceMode loadShuffleMode() {
        SharedPreferences settings = getAppPrefs();
        Playlist.SequenceMode shuffle = null;
        if (settings != null) {
            shuffle = Playlist.SequenceMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.SequenceMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.sequenceMode;
            } else if (audioService != null) {
                shuffle = audioService.getSequenceMode();
            } else {
                shuffle = Playlist.SequenceMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Same as loadShuffleMode, but for repeat, with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAppPrefs();
        Playlist.RepeatMode repeat = null;
        if (settings != null) {
            repeat = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later checks see the
     * newest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the spinner and clears any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Repaints the controls from the service. When the service plays this playlist, the seek bar
     * is enabled; once the service is prepared, the bar also gets the duration as its maximum, the
     * current position, both times and, while playing, the progress tick. Otherwise everything
     * resets to the placeholder state and the list repaints. The seek bar is looked up on every
     * call, because onStop clears it.
     */
    private void syncPlayerViews() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // Make sure the track title is current
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = this.audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        text = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int totalTime = this.audioService.getDuration();
                    // -1 from getDuration shows as 0:00.
                    text = (totalTime != -1) ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTimeText(text);

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to the user, since setting the progress also calls this
                        if (fromUser && (audioService != null)) {
                            // A drag while the service plays another list only moves the time
                            // text; no seek is sent.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seekbar
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                // ...and repaint the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops the blinker only once the time view has been cached, and then leaves the view visible
     * rather than hidden mid-blink.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of play and pause shows: pause appears only while playing and while the service
     * is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean pauseButtonVisible = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound service and a playlist that isSame as the service's. Most control
     * updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the saved modes, sync it into the service, and refresh the list and icons. LOADED also
     * saves the file and resyncs the views, while EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and ERROR stops the spinner only for an expanding failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateServicePlaylist = true;

                // Decided before the field is replaced: the service gets the new list only when it
                // is bound and holds either no list or one that isSame as the old one. Example: a
                // service playing another screen's list keeps that list.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.SequenceMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio591612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.sequenceMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    savePlaylistToFile();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    syncPlayerViews();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist))) {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.SequenceMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio591612_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.sequenceMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanvalio.super_music_abderahim_esaouiri.Audio591612.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into control updates, but only while the service plays this
     * playlist; broadcasts for other lists are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update if we're playing this playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
                intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name. Preparing refreshes the
                // title and shows pause with the position at 0. Stopped resets and clears the
                // title unless it is the placeholder. Playing runs a full resync. Paused shows
                // play and blinks the time.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                switch (playerState) {
                    case Preparing: {
                        // Make sure the track title is current
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        syncPlayerViews();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                }

                // Repaint the recycler view so the playing track will repaint
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is missing.
                    int seekPosition = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Suppress updating if the player is stopped and we've already cleared out the title.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
                // ERROR shows its message in the title bar; a null message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with the player,
     * on a background thread, reading the activity's fields directly. It returns whether any
     * record changed, and onPostExecute repaints the list only in that case and only if not
     * cancelled. The cache connection starts it, and onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio591612 activity;

        // Brings the cache states of the playlist's tracks up to date
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean reloadCache = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.none() is compared instead of the
                    // service's current item.
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int numTracks = activity.playlist.size();
                    reloadCache = false;

                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; (i < numTracks) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentTrack);

                            if (activity.audioCacheService.isAvailable(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // A record flagged as cached is unflagged when caching is off or
                                // its file is gone. A DOWNLOADED record not yet flagged is flagged
                                // when its file exists, and reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    // Clear the flag if the cached file is gone
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(trackUri, false);
                                        reloadCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    reloadCache = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With the autoDownload setting on, queued downloadable tracks are
                                // started from here.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingPlaylist || !isCurrentTrack)) {
                                    // The track is marked as playing, but isn't the one being played
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    reloadCache = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // skipped and keeps its status.
                            if (playingPlaylist && isCurrentTrack) {
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(trackUri, cacheState);
                                reloadCache = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached flags are reconciled, by the same
                    // rules as above.
                    int numTracks = activity.playlist.size();
                    reloadCache = false;

                    for (int i = 0; (i < numTracks) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                reloadCache = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(reloadCache);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground, unboxed in the test below.
            Boolean reloadPlaylist = (Boolean) result;
            if (!isCancelled() && reloadPlaylist && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * On connect, the cache service is told its cache files and asked to load, then a new
     * reconciliation task starts with this activity as its source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio591612_cache.dat");

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio591612.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };
}
