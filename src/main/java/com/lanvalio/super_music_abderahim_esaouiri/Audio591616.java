/*
 * Shows one playlist as a list with music controls and keeps it in step with a background audio
 * service, a cache service and a playlist manager service. onCreate either builds the playlist
 * straight from resource arrays or, for expandable lists, asks the manager to load or expand it;
 * the manager's reply arrives as a local broadcast, and the receiver adopts the list and hands it
 * to the audio service through syncServicePlaylist. onStart binds both services and registers
 * three receivers, and onStop unbinds them, unregisters the receivers and drops cached views.
 * Controls, context menus and option items send actions to the audio service by startService,
 * while the shuffle and repeat modes live in shared preferences and are mirrored into both
 * playlists. Track info is fetched in the background behind a progress dialog and shown in a
 * managed info dialog, and CacheSyncTask reconciles per-track cache records with the files on
 * disk.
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
 * Activity to play a list of audio files.
 */
public class Audio591616 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Initial value for the five menu-enable flags below; each instance copies it when it is
     * constructed.
     */
    private static boolean defaultEnabled = true;
    /**
     * Shared helper that isParentReachable asks, using the key "material", whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /** Background color of the music controls, taken from the toolbar swatch. */
    private int toolbarColor;
    /** The title of the currently playing track, or a status message to the user. */
    private String statusText;
    /** Reference to the audio service (if it's bound). */
    private AudioService audioService;
    /** Used to receive broadcasts of status updates from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;
    /** True if we are bound to the audio cache service. */
    private boolean cacheServiceBound;
    /** The service for caching audio files. */
    private AudioCacheService audioCacheService;
    /** Used to receive broadcasts from the set ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Used to receive broadcasts from the playlist manager service. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Used to send/receive broadcasts. */
    private LocalBroadcastManager broadcastManager;
    /** The task used to synchronize cache states. */
    private CacheSyncTask cacheTask;
    /** The view for the track info dialog. */
    private View trackInfoView;
    /** After the track info view is created, scroll to this position. */
    int trackInfoScrollY;
    /** The data being shown in the track info dialog. */
    String trackInfoTitle;
    /**
     * Artist, album and year are filled only from file tags through TrackInfo;
     * setTrackInfoFromMetadata blanks them for streams. All six trackInfo strings go into the
     * instance-state bundle, so the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The item whose track info is being fetched. */
    AudioItem pendingTrackItem;
    /** The task used to fetch track info. */
    MetadataTask trackInfoTask;
    /** The last stream uri for which we got a bad (error) result. */
    volatile String lastBadHtml;
    /** True if the playlist has to be expanded by the playlist manager. */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready. It is
     * cleared after the attempt, in onServiceConnected or refreshList, whichever gets there first.
     */
    private boolean autoPlayPending;
    /** True if this activity instance has been retained on configuration change. */
    private boolean retainedInstance;
    /** The recycler view showing the playlist. */
    protected RecyclerView recyclerView;
    /** The layout manager for use with the recycler view. */
    protected LinearLayoutManager layoutManager;
    /** Menu item for refresh action. */
    private MenuItem refreshMenuItem;
    /** Are we supposed to show progress for the refresh action? */
    private boolean refreshProgressShown;
    /** Should we create a refresh action? */
    private boolean needRefreshAction;
    /** True while the track info dialog is shown. */
    boolean showingTrackInfo;
    /** The items being shown in the list. */
    private Playlist playlist;
    /** Cleared when the cache service disconnects. */
    private AudioCacheListener cacheBinder;
    /** The seek bar showing progress and allowing track position to be set. */
    private SeekBar seekBar;
    /** The text view showing current time. */
    private TextView currentTimeView;
    /** The text view showing total time. */
    private TextView totalTimeView;
    /** The text view showing information about the current track. */
    private TextView trackTitleView;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate then reads it from AppInfo. It feeds the fallback
     * share text.
     */
    int appNameResId = -1;
    /** Permission requested while waiting for permission from user. */
    private int pendingPermissionRequest = -1;
    /** Index of track set while waiting for permission from user. */
    private int pendingTrackIndex = -1;
    /** Playback mode from the podcast preferences. */
    private PlaybackMode playerStreamType = PlaybackMode.STREAM;
    /** The current toast being shown. */
    private Toast toast = null;
    /** Color for active items. */
    private int activeColor = 0xdfffffff;
    /** Color for inactive items. */
    private int iconColor = 0xdfffffff;
    /** True if bound to the audio service. */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. It keeps onStart and
     * playTrack from binding twice, and it lets onStop unbind a binding that is still pending.
     */
    private boolean serviceBindRequested = false;
    /** True if ringtone menu item is enabled. */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    /** True if notification menu item is enabled. */
    private boolean notificationMenuEnabled = defaultEnabled;
    /** True if alarm menu item is enabled. */
    private boolean alarmMenuEnabled = defaultEnabled;
    /** True if share menu items can be shown. */
    private boolean shareMenuEnabled = defaultEnabled;
    /** True if share option on action bar can be shown. */
    private boolean shareOptionVisible = defaultEnabled;
    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick, so the
     * current-time view alternates between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the UI thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /** Track to start playing once the service is connected (or -1 for none). */
    private int pendingAutoPlayIndex = -1;

    /** The connection to the audio service. */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service object from the reference held in the ServiceBinder, refreshes the
        // player UI, then reconciles the two playlists. A pending auto-play is started only after
        // that, so playTrack hands the service the list both sides agree on and the index means
        // the same row on both sides.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // If we're paused, start the blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // Nothing is reconciled while our playlist is still null; PlaylistManagerReceiver does
            // the hand-over later through syncServicePlaylist, once the manager delivers the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is not isSame ours is left untouched and keeps
                // playing. Only a null or empty service list makes us push our own list; an
                // equivalent list is adopted instead, so the rows use the service's indices.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // Use instance from service so indices match the service's.
                        playlist = servicePlaylist;
                        // The resumePosition reset and the setRestartPlayback(false) call are made
                        // together wherever this activity hands a playlist to the service; keep
                        // them paired.
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                }
                // An explicit index from the launching intent's AutoPlayTrack extra wins over the
                // generic autoPlayPending flag. Both are cleared after use, so a later reconnect
                // does not start playback again.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the playlist's or the service's modes, which were settled just above.
            updateIndicators();
        }

        // Only serviceBound is cleared here; audioService keeps its reference until onDestroy sets
        // it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** The connection to the audio cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at its shared cache file and asks it to load this screen's own
        // cache file, then starts CacheSyncTask so the rows match what is on disk. onStop cancels
        // the task, and every reconnect starts a fresh one.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio591616_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio591616.this;
            cacheTask.execute();
        }

        // cacheServiceBound is reset so the next onStart binds again; audioCacheService itself
        // keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    // Blinks the "current time" view while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips the view between visible and invisible. While the view has not been
        // looked up yet, a tick does nothing and blinkState does not change.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service while it plays. Each run copies the current position to the seek bar and
     * time label, then reposts itself one second later only if the service is still playing, so
     * the loop ends by itself after pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int seekPos = audioService.getCurrentPosition();
            if (seekPos != -1) {
                seekBar.setProgress(seekPos);
                setCurrentTime(TimeFormat.format(seekPos));
            } else {
                seekBar.setProgress(seekPos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text for an item: title, details and shareable uri.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses are added only when at least one of artist, album and
                // year is non-empty. For example, title "Intro" with artist "Band", no album and
                // year "2001" becomes "Intro (Band" then "Intro (Band, 2001" and finally "Intro
                // (Band, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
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
                // Only web-URL items get their uri appended, after a single space, so the shared
                // text carries something the receiver can open. Other items share just the
                // decorated title.
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the uri itself becomes the text. With neither title nor uri, text
                // stays empty and only the listening_to template is filled.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers the request code and the row in the pending fields, because the grant arrives
     * later in a separate callback. If storage writing is already granted, the sound is set at
     * once; otherwise the platform dialog is requested, preceded by a rationale dialog when the
     * platform says one is due.
     */
    private void requestStoragePermissionForType(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale's OK button requests the permission with pendingPermissionRequest as
            // the request code, so onRequestPermissionsResult dispatches on the same code. Cancel
            // and back both clear the two pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio591616.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        return;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The answer comes back in onRequestPermissionsResult, which sets the sound for
            // pendingTrackIndex and then clears both pending fields.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
        switch (requestCode) {
            case 1:
                setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared on the immediate path too, so a later onActivityResult with code 50 cannot
        // replay this request.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts the manager's LOAD action for this screen's JSON playlist file, passing maxAgeMillis
     * as the MAX_AGE_MILLISECS extra. onCreate passes a day, or 0 while track info is being
     * restored, and onRestart passes a day. PlaylistManagerReceiver handles the reply:
     * PLAYLIST_LOADED adopts the list and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.LOAD",
                null, this, Audio591616_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591616_playlist.json");
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. When metadata is present, the current song
     * goes under the item title after a blank line, and a five-line status block lists online
     * state, current and unique listeners, peak and maximum listeners, and bitrate. Otherwise only
     * the item title is set. In both cases artist, album and year are blanked and the description
     * comes from the playlist item.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The != test compares by identity with the object StreamMetadata.empty() returns, so
        // callers pass that object to get the plain title-only view.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + endl + endl + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(endl)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(endl)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(endl)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(endl)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream fetch. The task and pending item are cleared at once, then on the handler's
     * thread the progress dialog (id 3) is removed and the info dialog (id 2) is shown.
     * showDialog(2) leads to onPrepareDialog, which reads the fields set by
     * setTrackInfoFromMetadata, so that call has to come before it.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfoFromMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with activeColor for SHUFFLE and iconColor otherwise; the
     * SEQUENTIAL and default branches also reset the drawable. The colors come from
     * applyControlColors, so before it runs the 0xdfffffff defaults apply.
     */
    private void updateShuffleIndicator(Playlist.SequenceMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, stores it as PLAYLIST_MODE,
     * updates the icon and optionally shows a toast. When both lists are the same instance,
     * shuffling ours already reorders the service's, and hasSameOrder then reports a match, so the
     * list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.SequenceMode mode, String message) {
        if (playlist != null) {
            playlist.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service list is handled separately because it can be a different object from ours; a
        // different order, or no playlist of our own, triggers its own shuffle.
        if (servicePlaylist != null) {
            servicePlaylist.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit() writes the preferences before returning, so getShuffleMode reads the new value
        // on the next click.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in activeColor,
     * and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is given to the service through its setRepeatMode call rather than by
     * editing its playlist. It is then mirrored into our playlist and stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its list isSame ours, so a service busy with another list leaves play showing here. The
     * buttons are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and the path the
     * service maps that name to exists. CacheSyncTask calls this from its worker thread, so the
     * file check does not run on the UI thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between fetching a stream's metadata and showing the empty result at once.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The write-settings grant cannot be requested with requestPermissions, so the OK button opens
     * the system settings screen for this package with request code 50. onActivityResult picks the
     * flow up from there. Cancel and back clear the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * if the service is playing an older version of the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a connected service or a loaded list nothing happens. When the service has no
        // playlist at all, it simply receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.refreshIds();
                // If the service already holds an equal list, its index stays as loaded. Otherwise
                // a service list that is not isSame the loaded one makes the method return without
                // handing anything over, so the service keeps its own list.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is kept only if the item there is the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // loaded list, first as an item and then by uri; with no current item the
                    // index becomes -1.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that does not fit the loaded list, -1 included, is dropped, and the
                    // loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's player state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so repeated mode taps replace the text of the toast on screen instead
     * of queueing one toast per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * -1 means no color was supplied: the toolbar theme's text color is used when the theme
     * attribute resolves, and otherwise activeColor keeps its previous value. Play, pause, prev,
     * next, title and both times take activeColor; shuffle and repeat take iconColor.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // iconColor starts as activeColor and becomes the theme's secondary text color, derived
        // from activeColor, when a toolbar theme exists.
        iconColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio when the type is TYPE_RINGTONE. The first failure is reported in a
     * long toast. Only when every check passes is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForType(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on devices whose phone type is NONE;
                    // notification and alarm sounds still go ahead.
                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; a missing view is skipped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /** Start playing a new track.  The service will be started and bound. */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, which displays the same playlist. Without an adapter,
        // an item or a connected service nothing is started, and only our playlist's current index
        // has moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setRestartPlayback(false);
            // The play action goes through startService together with TRACK_INDEX; a started
            // service keeps running after this activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If no binding is active, one is requested and the UI refresh is left to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Produces the event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, so callers have to pass one of the three types used in
     * requestStoragePermissionForType.
     */
    private String getTypeLabel(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * statusText is stored even when the view is missing, so the title reaches onSaveInstanceState
     * and the no_track comparisons in updatePlayerUi and the service receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Describes the playlist to expand (asset path, automatic expansion, current modes, owning
     * class) and starts the manager's EXPAND action with the four resource-array ids, asking it to
     * save the result to the JSON file. PLAYLIST_EXPANDED ends the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio591616_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio591616/playlist_1030964_879380_591616";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.sequenceMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist description travels through this static slot rather than the intent, and it
        // is filled before the service is started.
        Audio591616_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591616_track_files);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591616_track_titles);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591616_track_descriptions);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591616_track_types);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591616_playlist.json");
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved listIndex. With a connected service, a pending auto-play starts only when the
     * service is stopped, or paused on another list, so reopening the screen does not restart what
     * is already playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio591616));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on another
                // list). A service that is playing anything, or paused on this list, is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingAutoPlayIndex);
                }
                // The explicit index is used up whether or not it was played.
                pendingAutoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the getPreferences file used
     * for listIndex belongs to this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws for a stored name that is not a
     * RepeatMode constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.SequenceMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.SequenceMode mode;
        if (preferences != null) {
            mode = Playlist.SequenceMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.SequenceMode.SEQUENTIAL.name()));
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

    /**
     * Stores the scroll position and, when a playlist exists, its player state and current index
     * in the per-activity preferences; refreshList reads listIndex back. It runs in onPause and
     * before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (nothing fully visible, or an empty list) is stored as 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Most UI updates are gated on this. The service's list is compared with isSame rather than
     * identity, so a separate but equivalent list still counts as ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * The runtime check exists only from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a phone, so only an explicit PHONE_TYPE_NONE
     * hides and refuses the ringtone option.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress. While the menu is not built
     * yet, refreshProgressShown holds the request; it is also saved as
     * StartProgressWhenActionReady.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Show progress once the menu item has been created.
            pending = true;
        }
        refreshProgressShown = pending;
    }

    /**
     * Zeroes the seek bar and the current-time label; the total time is left as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the progress view and clears the flag so a rebuilt menu does not show progress
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * When the service plays our list, enables the bar, sets its max and position, fills both
     * times, sets the title only if none is shown yet, starts the poller while playing, installs
     * the seek listener and sets play or pause. Otherwise every control resets to no_track and
     * 0:00, blinking stops and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // Looked up afresh on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already on screen is kept; only a missing cached view or the
                    // no_track placeholder is replaced by the now-playing text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poller; progressUpdater stops reposting itself
                        // when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek. Progress set by the poller also reaches
                        // this listener, with fromUser false, and is ignored. If our list stopped
                        // being the one playing, the time label still follows the thumb but the
                        // service is not moved.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkIndicator();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and starts the SAVE action for the
     * JSON file. The PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.action.SAVE",
                null, this, Audio591616_PlaylistManager.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME", "Audio591616_playlist.json");
        Audio591616_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking can leave the view invisible, so stopping also forces it visible. Nothing happens
     * before the view has been looked up.
     */
    private void resetBlinkIndicator() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes, not the playlist's fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Plays the track that was clicked in the list.
     *
     * @param index The index in the list that was clicked, starting with zero.
     */
    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as -1, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int adapterIndex) {
        if (playlist != null && playlist.isValidIndex(adapterIndex)) {
            AudioItem item = playlist.getItem(adapterIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // If phone does not allow ringtones, hide the ringtone option
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, adapterIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, adapterIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, adapterIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, adapterIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591616_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens for up navigation are listed in a string-array resource.
     */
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
        // Asks the shared helper whether the parent can be reached under the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // resultCode is not consulted; the grant is checked again directly. If granted and a
            // request is pending, the flow continues with the storage permission for the same code
            // and row; otherwise the pending fields are cleared.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForType(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts at our current index, which prev
            // or next may have moved while idle, or 0 without a playlist. Before the service
            // connects, the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Prev and next are sent to the service only when it plays our list. Otherwise
                // they move our playlist's current index and redraw the rows, so the next Play
                // starts from the moved row.
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between two states, starting from the stored mode and not from
                // the icon.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.SequenceMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.SequenceMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.SequenceMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each
                    // new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Note: Menu item ID is actually a list position.
        int menuItemId = item.getItemId();
        // Items with id -1 carry no row and go to the base class.
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled after the switch. For other groups, a break or break
            // groups out of the labelled switch ends in the final return true, so disabled or
            // failed actions still count as handled.
            if (groupId != 6) {
                Intent intent = null;
                boolean updated = false;
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                // Sound changes need both grants: write-settings is ensured first,
                                // and requestStoragePermissionForType runs either now or from
                                // onActivityResult after the settings screen.
                                requestStoragePermissionForType(1, menuItemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, menuItemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForType(2, menuItemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, menuItemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionForType(3, menuItemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, menuItemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(menuItemId);
                                if (audioItem != null) {
                                    String message = describeItem(audioItem);
                                    // If the built description is empty, the share text falls back
                                    // to listening_to with the app name.
                                    String shareText = message.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
                                            : message;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Groups 11 to 19 are download, playback and cache actions that
                            // onCreateTrackContextMenu does not add; each decodes the row index
                            // from the item id in the same way.
                            case 11:
                                // Download and play
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(menuItemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        // Download-and-play wraps a PLAY intent for the audio
                                        // service, carrying the row, playlist id, manager action
                                        // prefix, title and a pending LOAD intent for the JSON
                                        // file, in a PendingIntent. That PendingIntent is handed
                                        // to the cache download so playback can start once the
                                        // file has been fetched. Separate request codes from
                                        // IdGenerator keep the two PendingIntents from matching
                                        // and replacing each other.
                                        int requestId = IdGenerator.nextId();
                                        Playlist sourcePlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", menuItemId);
                                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                                        if (sourcePlaylist != null) {
                                            playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID",
                                                    sourcePlaylist.id);
                                        }
                                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio591616_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", title);
                                        }
                                        Intent loadPlaylistIntent = Audio591616_PlaylistManager.createLoadIntent(this,
                                                "Audio591616_playlist.json");
                                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.nextId(),
                                                        loadPlaylistIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId,
                                                playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With the cache service bound, the download is
                                            // requested directly; otherwise an explicit DOWNLOAD
                                            // intent with AUTOPLAY true starts the cache service
                                            // and carries the same pending play intent.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true,
                                                        playPendingIntent);
                                                break;
                                            }
                                            Intent startIntent = new Intent(
                                                    "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI",
                                                    audioItem.uri);
                                            startIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
                                            startIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                            startService(startIntent);
                                            break;
                                        }
                                        // Reached only when no PendingIntent was returned; the
                                        // selection is still reported as handled.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Download
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(menuItemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        // Plain download follows the same two routes with AUTOPLAY
                                        // false; live streams and non-downloadable items are
                                        // skipped.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancel download
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(menuItemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the row through playTrack.
                                playTrack(menuItemId);
                                break;
                            case 16:
                                // Pause and stop are sent only when the service plays this list
                                // and the row is its current track; otherwise the selection still
                                // counts as handled.
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuItemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setRestartPlayback(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(menuItemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setRestartPlayback(false);
                                    intent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Rewind
                                if (audioService != null && playlist != null) {
                                    // Rewind: for the service's current track it seeks to 0 and
                                    // resets the cache's stored position; for any other row only
                                    // the stored position is reset. The rows are redrawn only if
                                    // something changed and an adapter exists.
                                    if (playlist.isSame(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(menuItemId)) {
                                        audioService.resumePosition = 0;
                                        audioService.setRestartPlayback(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setPlaybackPosition(playlist.getUri(menuItemId), 0);
                                        }
                                        updated = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setPlaybackPosition(playlist.getUri(menuItemId), 0);
                                        updated = true;
                                    }
                                    if (updated) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Delete cached file
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(menuItemId);
                                    if (audioItem != null) {
                                        // Deletion goes to the bound cache service, or otherwise
                                        // through an explicit DELETE intent that starts it.
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Groups outside the known sets go to the base class.
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // Track info
                AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    // The item is parked in pendingTrackItem and dialog 3 is shown;
                    // onPrepareDialog for id 3 starts the fetch that later replaces it with dialog
                    // 2. pendingTrackItem is also saved in the bundle, so a fetch interrupted by
                    // recreation restarts.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Used in onStart and onStop to register and unregister the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591616_activity_title);
        // Inflates the controls layout into the stub; NO_ID keeps the inflated view's own id. If
        // inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Several methods use recyclerView without a null check, so the layout has to provide
        // R.id.recycler before anything else runs.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; it is used only to build the fallback share text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A restored pendingTrackItem means a track-info
        // fetch was in progress, which counts as restoring track info even if the dialog itself
        // was not showing.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack gives the row to start once the service and the list are ready; -1
            // means none.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading, no second load is started. The flags come from the
        // bundle, or are recomputed when there is none, and the refresh progress is shown if an
        // expansion is under way.
        if (!Audio591616_PlaylistManager.isLoading(this)) {
            // An expandable list is loaded or expanded asynchronously by the manager and enables
            // the refresh action. Any other list is built synchronously from the four resource
            // arrays and shown straight away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio591616_track_types,
                    R.array.Audio591616_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist only if it's less than a day old, unless restoring
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio591616/playlist_1030964_879380_591616";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio591616_track_files,
                        R.array.Audio591616_track_titles, R.array.Audio591616_track_descriptions,
                        R.array.Audio591616_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.sequenceMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591616_track_types, R.array.Audio591616_track_files);
            }
            if (Audio591616_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Recorded once at creation; stays -1 if no display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // The first colors come from the toolbar theme; onToolbarSwatchReady may recolor the
        // controls later.
        applyControlColors(-1);
    }

    /**
     * Managed dialog ids: 3 is the indeterminate progress shown while fetching, 2 the track-info
     * dialog. After removeDialog each is built again, and its content is set in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                // Progress while fetching track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress stops the fetch and drops the pending item, so
                        // no info dialog follows. Without a running task the dialog is just
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the flag saved in
                                // the bundle stops asking for the dialog to be restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                // The dialog is filled in onPrepareDialog.
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon, or removed when sharing is
        // turned off.
        if (shareOptionVisible) {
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
        // The refresh item exists only for expandable lists; a progress request made before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and released, and the pending item and service reference are
        // dropped with it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.SequenceMode sequenceMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then expands the playlist from resources again;
            // the reply is PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat submenu items take effect only with a playlist; without one they go on to
                // the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // The share text prefers the service's track, giving its title plus a shareable
                // uri. It falls back to the list's current item, then to the app-name
                // text.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                sequenceMode = Playlist.SequenceMode.SEQUENTIAL;
                setShuffleMode(sequenceMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                sequenceMode = Playlist.SequenceMode.SHUFFLE;
                setShuffleMode(sequenceMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving on every pause lets refreshList restore the scroll position in the next instance.
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Populate dialog views with data.
     *
     * @param id The ID of the dialog to fill.
     * @param dialog The dialog to fill.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its field is non-empty; otherwise all three
                // are GONE. Nothing is filled unless the dialog is meant to show and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // Scroll to saved position, if available.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, once the content
                                // height is known. trackInfoScrollY comes from the bundle after
                                // recreation and is 0 for a new dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch for the pending item. Live streams query stream metadata unless
                // the uri equals lastBadHtml, in which case the info shows at once; asset tracks
                // read tags from the packaged file; other tracks read them from their uri. Every
                // path with an item ends by posting work that removes dialog 3.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        if (isNewErrorHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            MetadataFetchTask.ResultListener provider = new Audio591616LoadCallback(this, trackItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(provider);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoLoaded(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (info != null) {
                                            trackInfoTitle = info.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            // The stream status is cleared, so that section stays
                                            // hidden for files.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        } else {
                                            showTrackInfo(trackItem, StreamMetadata.empty());
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask loadAssetTask = new AssetMetadataTask(callback);
                        trackInfoTask = loadAssetTask;
                        try {
                            String uri = trackItem.uri;
                            // Rebuilt while its list still loads, the screen has no folder yet: no asset is found
                            if (playlist == null) {
                                throw new FileNotFoundException("No playlist folder yet");
                            }
                            String folder = playlist.folder;
                            // Joins the playlist folder and the item uri: folder "music" and uri
                            // "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri
                            // alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the package; both cases are handled below.
                            loadAssetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the item's own title and description are shown.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio591616ShowInfoTask(this, trackItem));
                            }
                            return;
                        }
                    }
                    // Any non-asset track has its tags read from its uri.
                    FileMetadataTask remoteTask = new FileMetadataTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // The pending item was lost, so the progress dialog is removed and a toast says
                // that no info could be had.
                if (handler != null) {
                    handler.post(new Audio591616ToastTask(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is shown, so they reflect changes made with the control buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.SequenceMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match those used when requesting. On a grant the sound is set for the
        // remembered row; on a denial or an empty result nothing is set. The pending fields are
        // cleared for every code, including ones passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen with an expandable list, the ads are refreshed and the
        // list is reloaded according to the manager's last status. EXPANDED expands again, SAVED
        // reloads the file if it is younger than a day, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio591616_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this instance as retained across a configuration change; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves everything onCreate reads back. The dialog's scroll offset is read from the live
        // view only while the dialog shows; otherwise no offset is stored and onCreate reads 0.
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is read again on every start, so changes made in the podcast
        // preferences while away take effect.
        playerStreamType = PodcastPreferences.getPlaybackMode(this);
        // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service if
        // needed, and onServiceConnected completes the setup.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; onStop unbinds it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with the local broadcast manager, so only broadcasts sent
        // through it inside this app's process arrive. Each receiver is created once per start and
        // torn down in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls right away; onServiceConnected refreshes them again when the
        // connection arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is busy saving or
        // expanding, so the next onRestart or onCreate can load it from the file.
        if (playlistExpandable && !Audio591616_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled so that its onPostExecute skips redrawing a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens once a bind was asked for, connected or not; both flags are then
        // cleared so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound here and bound again in the next onStart.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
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
        // Cached views are dropped so the next updatePlayerUi looks them up again, and the refresh
        // progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch: the controls keep their background, but text and icon colors are
        // still applied from textColor, and a textColor of -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the screen layout, which holds the views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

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
     * Receives broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED run the same steps: note whether the service has no list or an
            // equivalent one, keep the stored modes, adopt the manager's playlist, sync it into
            // the service, then redraw and refresh the icons. LOADED also saves the list and
            // restarts the pause blink; EXPANDED hides the refresh progress.
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if service is playing the same list so we can update
                boolean servicePlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.SequenceMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591616_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.sequenceMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // A service with no list, or an equivalent one, receives the new object, so
                    // its indices line up with the rows just drawn.
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // If we're paused, start the blinking
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Extract the playlist (and save it at the end)
                expandPlaylist();
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.SequenceMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio591616_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.sequenceMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a save.
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591616.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries the failed step as a PlaylistStatus name, and valueOf throws on an
                // unknown name. Only an expansion failure needs action here: it collapses the
                // refresh progress.
                String statusName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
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
     * Receives broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely unless the service plays our list, so these controls
            // follow only this screen's playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
                intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws for a missing
                // or unknown name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button and zeroes the time before the first
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinkIndicator();
                        // Stopped clears a real title but leaves the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinkIndicator();
                        break;
                    // Paused starts blinking the current time; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn for every state change so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing positions read as 0.
                    int seekPos = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
                return;
            }
            if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
                if (message != null && message.length() != 0) {
                    // Once stopped, keep the title cleared.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    // An empty or missing text shows the no_track placeholder.
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
                return;
            }
            // Only ERROR changes the title here, showing the service's message; TRACK_CHANGED is
            // received but changes nothing in this receiver.
            if (!"com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the audio cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground reads this activity's fields from a
         * worker thread.
         */
        Audio591616 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Tells onPostExecute whether any cache record changed, so the list is redrawn only
            // when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                boolean serviceBound = activity.audioService != null;
                boolean serviceList = serviceBound && activity.playlist.isSame(activity.audioService.getPlaylist());
                // AudioItem.none() is used when the service plays another list, so no row counts
                // as the service's track.
                AudioItem serviceItem = serviceList ? activity.audioService.getCurrentItem() : AudioItem.none();
                int itemCount = activity.playlist.size();
                // With the audio service known, the records are also lined up with what it plays;
                // without it, only the cached and downloaded flags are checked against the disk.
                if (serviceBound) {
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean serviceTrack = item.matches(serviceItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached record whose file is missing, or whose caching is
                                // turned off in the preferences, is marked not cached.
                                if (cacheItem.cached) {
                                    boolean available = cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live are started. A record still PLAYING or STREAMING that
                                // is not the service's current track is set to STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceList || !serviceTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes STREAMING, PLAYING or PAUSED from
                            // the live player; a player in any other state leaves the record as
                            // set above.
                            if (serviceList && serviceTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the disk checks run; rows whose state needs
                    // no change are skipped with continue.
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed because this raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the task. It does nothing if the task was cancelled or
            // nothing changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
