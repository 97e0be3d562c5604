/*
 * Runs one audio playlist screen. It loads or builds the playlist through the playlist manager
 * service, binds to the playback and cache services, and mirrors their state in a seek bar, time
 * labels, play and pause buttons, and shuffle and repeat indicators. A playlist arrives from the
 * manager as a local broadcast handled by PlaylistManagerReceiver. It reaches the playback service
 * through syncServicePlaylist or playTrackAt, and the list view shows it through a
 * PlaylistAdapter. Playback state comes back through AudioServiceReceiver broadcasts and a
 * one-second progressUpdater poll. Services and receivers are bound and registered in onStart and
 * released in onStop, so the cache service and receivers are null or unbound outside that window.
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

public class Audio591615 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener  {

    /**
     * Ids for the two managed dialogs. showDialog creates each one once through onCreateDialog,
     * and onPrepareDialog fills or starts it every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_METADATA = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from the sound request codes 1, 2 and 3, which are used for the storage permission prompt.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate resolves it once with AppInfo.getDefaultId. Both share paths then
     * pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;
    /**
     * Static, so every instance of this screen uses the same helper in isParentReachable.
     */
    private static AndromoActivity.ParentHelper sharedHelper = new AndromoActivity.ParentHelper();
    /**
     * These two carry a sound request across the round trip to the settings screen or the
     * permission prompt. onActivityResult and onRequestPermissionsResult read them back.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is not found, is
     * compared against the no_track string to decide whether to overwrite it, and is saved in
     * instance state.
     */
    private String statusText;

    /**
     * Type of player to use when playing tracks
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    /**
     * Pointer to the Toast used to display status messages.
     */
    private Toast toast = null;

    /**
     * View for current track information.
     */
    private View trackInfoView;

    /**
     * Shared color to use for toolbar colors.
     */
    private int toolbarColor;

    /**
     * Current active color to use for highlighting labels and such.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Current inactive color to use for turning off light-colored items.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * Flag indicating that Audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Retrieved tracks
     */
    private Playlist playlist;

    /**
     * Whether a bind to the playback service has been requested.
     */
    private boolean serviceBindRequested = false;

    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters and nulls it, so at most one of each is registered at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reference to the AudioService (if we're bound to it).
     */
    private AudioService audioService;

    /**
     * Only cleared when the cache service disconnects.
     */
    private AudioCacheListener pendingCacheService;
    /**
     * Set when the cache connection succeeds and cleared on disconnect and in onStop. onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. The download and delete menu actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Handler that we will use for posting runnables.
     */
    private final Handler handler = new Handler();

    /**
     * SeekBar that displays playback progress.
     */
    private SeekBar seekBar;

    /**
     * TextView that displays the current playback time.
     */
    private TextView currentTimeView;

    /**
     * TextView that displays the total track time.
     */
    private TextView totalTimeView;

    /**
     * TextView that displays track title.
     */
    private TextView trackTitleView;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Task that syncs the cache states of the playlist's items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Play button.
     */
    private ImageButton playButton;
    /**
     * Looked up lazily, like playButton. updatePlayPauseButtons keeps exactly one of the two
     * visible when both exist.
     */
    private ImageButton pauseButton;

    /**
     * Whether or not the standard ringtone option should be enabled in the context menu.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Whether or not the notification sound option should be enabled in the context menu.
     */
    private boolean notificationEnabled = true;

    /**
     * Whether or not the alarm ringtone option should be enabled in the context menu.
     */
    private boolean alarmEnabled = true;

    /**
     * Whether or not the share sound option should be enabled in the context menu.
     */
    private boolean shareEnabled = true;

    /**
     * Whether or not the share action should be shown in the options menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Recycler view for displaying list of tracks.
     */
    protected RecyclerView playlistView;

    /**
     * Layout manager for the playlist view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Flag indicating that we should attempt to play the first track after refresh.
     */
    private boolean refreshPending;

    /**
     * Refresh menu item.
     */
    private MenuItem refreshItem;

    /**
     * Flag indicating whether this activity is being retained for a configuration change.
     */
    private boolean retainedInstance;

    /**
     * Whether the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Strings for storing track info in case it needs to be restored.
     */
    String trackInfoTitle;
    /**
     * showTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides their
     * rows. They hold text only when restored from the bundle in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status, listener counts and bitrate built in showTrackInfo. It
     * is empty when there is no metadata, which hides its row.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last HTML we got that was bad.
     */
    volatile String lastBadHtml;

    /**
     * Whether the progress indicator for expand/refresh should be started as soon as its icon is
     * available.
     */
    private boolean progressStartPending;

    /**
     * Flag indicating that progress spinner should be displayed while expanding playlist.
     */
    private boolean needRefreshAction;

    /**
     * Flag indicating that the playlist was expandable
     */
    private boolean playlistExpandable;

    /**
     * Track whose info dialog is being prepared. The context menu sets it before showDialog, and
     * onPrepareDialog reads it. showTrackInfo, cancelling the spinner, the asset error path and
     * onDestroy clear it. Saved as a parcelable, it makes a recreated screen load the playlist
     * with age 0.
     */
    AudioItem pendingTrack;

    /**
     * The running metadata fetch, if any. The progress dialog's cancel listener and onDestroy
     * cancel it with interrupt allowed.
     */
    MetadataTask metadataTask;

    /**
     * Lower-cases the literal and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when html is non-null and differs from lastBadHtml. With lastBadHtml null, any non-null
     * uri counts as new. onPrepareDialog uses it to choose between fetching stream metadata and
     * going straight to empty info.
     */
    private boolean isNewMetadataHtml(String html) {
        boolean ret = false;

        if (html != null && !html.equals(lastBadHtml)) {
            ret = true;
        }

        return ret;

    }

    /**
     * Assumes phone service when no TelephonyManager is available. Otherwise it returns false only
     * for PHONE_TYPE_NONE, as on a device without a phone radio. It gates both the ringtone
     * context item and the ringtone branch of setTrackAsSound.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean ret = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            ret = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return ret;
    }

    /**
     * Rebuilds the playlist description from the asset path with the saved shuffle and repeat
     * modes, then sends the manager an EXPAND request. The reply arrives as PLAYLIST_EXPANDED or
     * an ERROR broadcast, and PlaylistManagerReceiver stops the spinner started at the end of this
     * method.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio591615_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio591615/playlist_1030964_879380_591615";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.sequenceMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The playlist object goes to the manager through its static slot, not the intent. It is
        // stored before startService is called, and the intent carries only resource ids and the
        // file name.
        Audio591615_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids of four parallel arrays are sent, not their contents. Entry i of files,
        // titles, descriptions and types describes the same track.
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio591615_track_files);
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio591615_track_titles);
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio591615_track_descriptions);
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio591615_track_types);
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME",
                "Audio591615_playlist.json");
        // Asks the manager to write the expanded list to the JSON file as well, which is why the
        // PLAYLIST_EXPANDED branch below does not call savePlaylist.
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(msgIntent);

        // Starts the spinner now if the refresh item exists, or once onCreateOptionsMenu runs if
        // it does not.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * onCreate passes one day (86,400,000 ms) normally and 0 when an info dialog is being
     * restored. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.LOAD", null, this,
                Audio591615_PlaylistManager.class);
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME",
                "Audio591615_playlist.json");
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(msgIntent);

    }

    /**
     * Updates the track title text.
     *
     * @param statusText text message to display as the track title
     */
    private void setTrackTitle(String statusText) {
        // Stored before the view lookup, so the text survives when the controls are not inflated
        // yet and can still be saved in onSaveInstanceState.
        this.statusText = statusText;

        // The reference is cached. playTrackAt and onStop null it, so the next call looks the view
        // up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Show text for current time.
     *
     * @param currentTime string to set for current time
     */
    private void setCurrentTimeText(String currentTime) {
        // Same lazy lookup and null tolerance as setTrackTitle.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Show text for total time.
     *
     * @param totalTime string to set for total time
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Also clears progressStartPending, so a menu built later does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Stop the refresh icon animation
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // Start the refresh icon animation
            MenuItemCompat.expandActionView(refreshItem);
            // Cleared once the animation has actually started, so onCreateOptionsMenu does not
            // start it a second time.
            progressStartPending = false;
        } else {
            // Icon is not created yet alert to start when created
            progressStartPending = true;
        }
    }

    /**
     * Accepts only the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        // Maps the RingtoneManager type to a localized name used inside error toasts, for example
        // the text for "unable to set a live stream as the alarm sound".
        int nameRes;

        switch (soundType) {
            case (RingtoneManager.TYPE_RINGTONE): {
                nameRes = R.string.ringtone;
                break;
            }
            case (RingtoneManager.TYPE_NOTIFICATION): {
                nameRes = R.string.notification_sound;
                break;
            }
            case (RingtoneManager.TYPE_ALARM): {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(nameRes);
    }

    /**
     * Every instance of this screen reads and writes shuffle and repeat mode in this one private
     * preferences file, so a chosen mode persists across launches.
     */
    private SharedPreferences getModePreferences() {
        SharedPreferences ret;

        ret = getSharedPreferences("com.lanvalio.super_music_abderahim_esaouiri.AudioActivity",
                Context.MODE_PRIVATE);
        return ret;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. Enum.valueOf throws IllegalArgumentException
     * when the stored text is not a constant name. The later branches fall back to the activity's
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.SequenceMode getShuffleMode() {
        Playlist.SequenceMode ret = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String prefsShuffle = prefs.getString("PLAYLIST_MODE",
                    Playlist.SequenceMode.SEQUENTIAL.name());
            ret = Playlist.SequenceMode.valueOf(prefsShuffle);
        }

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.sequenceMode;
            } else if (audioService != null) {
                ret = audioService.getSequenceMode();
            } else {
                ret = Playlist.SequenceMode.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with default OFF. The fallbacks are the
     * playlist's repeat mode, the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode ret = null;

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String prefsRepeat = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            ret = Playlist.RepeatMode.valueOf(prefsRepeat);
        }

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            } else  if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = Playlist.RepeatMode.OFF;
            }
        }

        return ret;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * separate objects. It then updates the indicator, saves the name with a synchronous commit,
     * and shows the toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.SequenceMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.sequenceMode = mode;
            if (mode == Playlist.SequenceMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field. this.playlist below refers to the activity's copy, which
        // was already updated and possibly shuffled above.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.sequenceMode = mode;
            // Skipped when the service's list already has the activity list's order. For example,
            // when both fields point to the same object, the shuffle just done above is not
            // repeated, which would scramble the order twice.
            if (mode == Playlist.SequenceMode.SHUFFLE)
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
        }

        // Runs even when neither playlist exists, so the indicator and saved preference still
        // follow the user's choice.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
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

    /**
     * The service gets the mode through setRepeatMode rather than a direct field write on its
     * playlist. The activity's playlist field is set directly, and the name is saved under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Method for displaying a Toast on the Activity, reusing the Toast that's already displayed.
     *
     * @param message message to display
     */
    private void showToast(String message) {
        // Null or empty messages show nothing. One Toast is created lazily and reused, so a new
        // message replaces the text of the toast already shown.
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
     * A foreground of -1 means no swatch color. The toolbar theme's text color is used when the
     * theme attribute resolves; otherwise activeColor keeps its previous value, initially
     * 0xdfffffff.
     */
    private void applyToolbarColors(int foreground) {
        if (foreground == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foreground = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = foreground;
            }
        } else {
            activeColor = foreground;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color
        // when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        // Transport icons, title and time labels get activeColor. The shuffle and repeat icons get
        // inactiveColor until updateShuffleIndicator or updateRepeatIndicator recolors them for
        // their mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These two are dimmed here regardless of mode. The activity and service connection code
        // re-apply the mode colors afterwards.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }

    }

    /**
     * Requires mounted external storage and a valid track index. Live streams are refused. A
     * ringtone (TYPE_RINGTONE) is set only on devices with phone service, while notification and
     * alarm sounds are allowed everywhere.
     */
    private void setTrackAsSound(int trackItem, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selected = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackItem)) {
                    selected = playlist.getItem(trackItem);
                }
                if (selected != null) {
                    if (selected.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The file copy and settings change happen in SetRingtoneService. It
                        // receives the parcelable item, the playlist folder and the
                        // RingtoneManager type, and reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_ITEM", selected);
                        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(msgIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the scroll row and, when a playlist exists, its player state and current index in this
     * activity's own preferences. refreshPlaylistView reads listIndex back to restore the scroll.
     * It runs from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Method for updating the highlighting of the play/pause button to indicate the player state.
     *
     * @param playing whether or not playback is in progress
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The service's playing flag counts only when it is playing this activity's playlist. For
        // example, playing=true while another playlist is loaded still shows the play button.
        playing = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Flag indicating whether this activity's playlist is the one loaded in the playback service.
     *
     * @return true if this activity's playlist is the service's playlist
     */
    private boolean isPlaylistPlaying() {
        boolean ret = false;

        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSame(audioService.getPlaylist())) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Method for updating the shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.SequenceMode mode) {
        // SEQUENTIAL restores the icon and dims it. SHUFFLE keeps the current icon and uses
        // activeColor. Any other value is dimmed and returns before the shared color step.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int iconColor;

            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    iconColor = inactiveColor;
                    break;
                }

                case SHUFFLE: {
                    iconColor = activeColor;
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Method for updating the repeat indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. OFF
        // is dimmed, and the other two get activeColor.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int iconColor;

            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    iconColor = inactiveColor;

                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    iconColor = activeColor;

                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));

                    iconColor = activeColor;

                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            // The filter applied here, last, decides the final tint for the OFF, ONE_TRACK and
            // ALL_TRACKS cases.
            indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the seek bar, time texts and buttons from the state of the playback service.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Reset path used when nothing is bound or the service plays another playlist.
            // Everything shows zero and no_track, blinking stops, the list redraws, and it returns
            // before a seek listener is attached, so the disabled bar cannot seek someone else's
            // playlist.
            if ((audioService == null) || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                seekBar.setEnabled(true);
            }
            // Without a prepared player only the progress is zeroed; duration and time labels are
            // left as they were.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when it is absent or still no_track. An error or
                // stream text already shown is kept.
                if ((trackTitleView == null) || (statusText == null)
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String currentTime = null;
                // -1 from the service means no position, so the bar and label show 0 and "0:00".
                // Any other value is shown and formatted by TimeFormat.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                String totalTime = null;
                if (duration != -1) {
                    totalTime = TimeFormat.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTimeText(totalTime);

                // Only a playing service starts the poll. progressUpdater then reschedules itself
                // every second while playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces any earlier one on each call that gets this far.
            // onProgressChanged ignores programmatic updates through the fromUser check, so the
            // poll's setProgress calls cause no seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing really needs to be done here
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing really needs to be done here
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A user drag seeks only while this playlist is the service's, but the time
                    // label follows the thumb whenever a service is bound.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                }
            });
            // Final pass so the play and pause buttons match the service after all the updates
            // above.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the uri for
     * web tracks, or uses the bare uri when there is no title. For example, title T, artist A and
     * year Y with no album give "T (A, Y)". The result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem selected) {
        String about = "";

        if (selected != null) {
            String title = selected.title;
            if (title != null && title.length() > 0) {
                String album = selected.album;
                String artist = selected.artist;
                String year = selected.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of album, artist or year is
                // non-empty. A title alone stays bare, for example "T".
                about = title;
                if (hasAlbum || hasArtist || hasYear) {
                    about = title + " (";
                    if (hasAlbum) {
                        about += album;
                        if (hasArtist) {
                            about += ", " + artist;
                        }
                        if (hasYear) {
                            about += ", " + year;
                        }
                    } else if (hasArtist) {
                        about += artist;
                        if (hasYear) {
                            about += ", " + year;
                        }
                    } else if (hasYear) {
                        about += year;
                    }

                    about += ")";
                }

                // For web tracks the uri follows after a space, for example "T (A) " plus the uri.
                if (selected.isWebUrl()) {
                    if (about.length() > 0) {
                        about += " ";
                    }
                    about += selected.uri;
                }
            } else {
                // Without a title the uri stands alone. If it is also empty, about stays "" and is
                // still wrapped in listening_to.
                String uri = selected.uri;
                if (uri != null && uri.length() > 0) {
                    about = selected.uri;
                }
            }
        }

        return getString(R.string.listening_to, about);
    }

    /**
     * Request codes map to sound types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     * Other codes set nothing but still clear the pending request.
     */
    private void setTrackAfterPermissionCheck(int requestCode, int trackItem) {
        switch (requestCode) {
            case (1): {
                setTrackAsSound(trackItem, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case (2): {
                setTrackAsSound(trackItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case (3): {
                setTrackAsSound(trackItem, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Cleared whatever the code, so a later onActivityResult cannot replay a request that was
        // already handled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        // Both dialogs are created once per dialog id. Their content and the metadata fetch are
        // handled in onPrepareDialog, which runs before every showing.
        final AlertDialog dialog;

        AlertDialog.Builder builder;

        switch (which) {
            case DIALOG_GET_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // showDialog builds a fresh one and runs onPrepareDialog again. Nothing is removed
                // when no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_METADATA);
                        }
                    }
                });

                return progressDialog;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
                // read the scroll position of the scroll view inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag keeps a recreated screen from treating the dialog as
                        // open, so onCreate loads the playlist with the one-day age instead of 0.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                return dialog;
            }
        }

        return super.onCreateDialog(which);
    }
    /**
     * Show track information
     */
    void showTrackInfo(AudioItem selected, StreamMetadata metadata) {
        // Clearing both marks the fetch as finished before the dialog is shown. It is set even if
        // the handler post below fails.
        pendingTrack = null;
        metadataTask = null;

        if (handler != null) {
            // Posted to the main-thread handler created with the activity, so callers on other
            // threads still have the dialog work done on the UI thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_METADATA);

                    String description = "";
                    // The platform line separator joins the lines, for example "\n" on Android.
                    String newline = System.getProperty("line.separator");
                    // StreamMetadata.empty() is compared by reference and stands for "no metadata",
                    // the same as null.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        // With metadata, the title becomes the track title, a blank line, then the
                        // stream's current song, or just the track title when the song is empty.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = selected.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = selected.title;
                        }

                        int onlineTextId = R.string.metadata_status_offline;
                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        if (metadata.streamStatus != 0) {
                            onlineTextId = R.string.metadata_status_online;
                        }

                        StreamMetadata md = metadata;
                        // Five lines: status, current and unique listeners, peak, max, then
                        // bitrate with no trailing separator.
                        description = getString(onlineTextId) + newline;
                        description += getString(R.string.metadata_current_listeners,
                                md.currentListeners, md.uniqueListeners) + newline;
                        description += getString(R.string.metadata_peak_listeners, md.peakListeners) + newline;
                        description += getString(R.string.metadata_max_listeners, md.maxListeners) + newline;
                        description += getString(R.string.metadata_bitrate, md.bitrate);
                    } else {
                        trackInfoTitle = selected.title;
                    }

                    // Album, artist and year are blanked so rows left from a previous track do not
                    // show. Description comes from the playlist item itself.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selected.description;

                    // A freshly opened dialog starts at the top. Only a restored one uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadataHtml(selected.uri);
                }
            });
        }
    }

    /**
     * Like expandPlaylist, the playlist travels through the manager's static slot and the intent
     * names only the file. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.action.SAVE", null,
                this, Audio591615_PlaylistManager.class);
        msgIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.FILENAME",
                "Audio591615_playlist.json");
        Audio591615_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(msgIntent);
    }

    /**
     * Hands the given playlist to the playback service, keeping the service's current track
     * position when the new playlist replaces the one it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Nothing but the hand-over at the end happens when the service has no playlist yet.
            Playlist running = audioService.getPlaylist();
            if (running != null) {
                Playlist.refreshIds();
                // When the running list equals the activity's current playlist field, the index
                // repair is skipped and only the player state is copied.
                if (!running.equals(playlist)) {
                    // A running playlist that is neither equal to nor the same as the incoming one
                    // is left with the service, together with its resume position and state.
                    if (!running.isSame(newPlaylist)) {
                        return;
                    }
                    // The running index is trusted only while its item is still the service's
                    // current item. Otherwise the current item is searched in the new list with
                    // indexOf, then by uri. For example, if the service plays an item that sits at
                    // position 2 of the new list, index becomes 2.
                    int index = running.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(running.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, meaning nothing found or no current item, leaves the new
                    // playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a running list, the new one takes over its player
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service resets resumePosition, here and in the
            // other playback paths.
            audioService.resumePosition = 0;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * that the file the cache maps this name to exists on storage.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Older versions skip the check and report
     * true.
     */
    private boolean canWriteSettings() {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Method that puts up a dialog asking if the user wants to allow changing system settings.
     *
     * @param ringtoneType request code for the type of sound being set
     * @param trackItem    index of track item to set as sound
     */
    private void requestWriteSettingsForSound(final int ringtoneType, final int trackItem) {
        // pendingRequestCode holds the request code (1 ringtone, 2 notification, 3 alarm) and
        // pendingTrackIndex holds the track index. -1 in both means no request is pending.
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackItem;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package. The result
                        // arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which
                        // continues with the storage check using the pending fields.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    // Negative and any other button both drop the pending request, so
                    // onActivityResult has nothing to continue.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by which. Back or an outside tap
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog;
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Second step of the sound chain, after write-settings. If storage permission is already
     * granted, the sound is set at once. Otherwise a rationale dialog may come first, and the
     * request is made with the sound code 1 to 3. onRequestPermissionsResult gets that code back
     * and maps it to a sound type.
     */
    private void requestStoragePermissionForSound(int requestCode, final int trackItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackItem;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode is read when the button is tapped. It still
                                // equals requestCode unless a cancel cleared it in the meantime.
                                ActivityCompat.requestPermissions(Audio591615.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            setTrackAfterPermissionCheck(requestCode, trackItem);
        }
    }

    /**
     * Method that requests permission to change ringtones and then sets the ringtone if permission
     * is granted.
     *
     * @param trackItem index of track item to set as ringtone
     */
    private void setRingtone(int trackItem) {
        // Code 1 means ringtone throughout the chain. Write-settings is checked first because
        // setting a system sound needs it; storage comes second.
        if (canWriteSettings()) {
            requestStoragePermissionForSound(1, trackItem);
        } else {
            requestWriteSettingsForSound(1, trackItem);
        }
    }

    /**
     * Method for playing a track at the given position in the playlist.
     *
     * @param position position of the track in the playlist to play
     */
    private void playTrackAt(int position) {
        // Marks the position as current even if nothing plays. Playback needs both an adapter item
        // at that position and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem selected = null;
        // The item is read through the adapter, which refreshPlaylistView creates as a
        // PlaylistAdapter.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
            selected = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (selected != null) {
            if (audioService != null) {
                // The service gets this playlist directly with resume position and restart flag
                // cleared, then a PLAY intent carrying the index starts it. Starting it as well as
                // binding keeps it running after onStop unbinds.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setRestartPlayback(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", position);
                this.startService(playIntent);

                // Forces setTrackTitle to look the view up again on its next call.
                trackTitleView = null;

                // bind to Service
                if (!serviceBound) {
                    // Binding with the same play intent; the connection callback then refreshes
                    // the UI. When already bound the UI is refreshed right away.
                    serviceBindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Method that requests permission to change the notification sound and then sets it if
     * permission is granted.
     *
     * @param trackItem index of track item to set as notification
     */
    private void setNotificationSound(int trackItem) {
        if (canWriteSettings()) {
            requestStoragePermissionForSound(2, trackItem);
        } else {
            requestWriteSettingsForSound(2, trackItem);
        }
    }

    /**
     * Method that requests permission to change the alarm sound and then sets it if permission
     * is granted.
     *
     * @param trackItem index of track item to set as alarm
     */
    private void setAlarmSound(int trackItem) {
        if (canWriteSettings()) {
            requestStoragePermissionForSound(3, trackItem);
        } else {
            requestWriteSettingsForSound(3, trackItem);
        }
    }

    /**
     * Method for stopping any blinking in progress.
     */
    private void stopBlinking() {
        // Visibility is restored because the blink may have left the time label invisible. Nothing
        // happens before the time view has been looked up.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connect toolbar background color to Play and Pause button colors.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 means no color, so the controls keep their background. Foreground
        // handling, including -1, is done by applyToolbarColors.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foreground);
    }

    /**
     * Blink task for updating the currentTimeView.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {

        // Each run flips the label, starting with invisible. BlinkController decides when runs
        // happen.
        private boolean toggle = false;

        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (toggle) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                toggle = !toggle;
            }
        }
    });

    /**
     * Service connection for establishing link with bound Audio Playback Service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service is reached through the binder's serviceRef. It can still come out
            // null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                // A service already paused on this playlist makes the time label blink at once, as
                // the Paused broadcast would.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist running = audioService.getPlaylist();
                    // If the service already holds the same playlist, the activity adopts the
                    // service's object and gives it to the adapter, so both edit one list. A
                    // different non-empty running list is left alone.
                    if ((running != null) && (running.size() != 0)) {
                        if (playlist.isSame(running)) {
                            playlist = running;

                            audioService.resumePosition = 0;
                            audioService.setRestartPlayback(false);

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter) adapter).setPlaylist(running);
                            }
                        }
                    } else {
                        // An empty or missing service list is replaced by the activity's, with
                        // resume position and restart flag cleared.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                    }


                    // autoPlayTrack comes from the launch intent and takes precedence over
                    // refreshPending. Both are cleared after use so a later reconnect does not
                    // replay them.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators are refreshed from saved preferences, whether or not a playlist exists
            // yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            // The cache service is pointed at its shared file and asked to load this screen's own
            // cache file.
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");

            String prefix = "Audio591615";
            audioCacheService.requestLoad(prefix + "_cache.dat");

            // A new sync task is started on every connect and is cancelled in onStop. The task
            // reads this activity's fields, so activity is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio591615.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingCacheService = null;
        }
    };

    /**
     * Receiver for playback service updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless this screen's playlist is the one the service holds,
            // so another screen's playback does not touch this UI.
            if (isPlaylistPlaying()) {
                if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.STATE");
                    int playerType = intent.getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE",
                            0);

                    // A missing or unknown state string makes valueOf throw.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    switch (state) {
                        case Playing: {
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Preparing shows the pause button at once and zeroes progress while the
                        // track loads. The title comes from the service's now-playing text.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // A paused track is marked by the blinking time label; stopBlinking in the
                        // other states ends it.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        }
                        // The seek bar field may be null after onStop, so it is looked up again
                        // here.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A real track title is blanked on stop, while no_track is left as is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Every state change redraws the list so row highlights follow the player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent
                                .getIntExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // This local shadows the field, which setTrackTitle writes. Empty text becomes
                    // no_track. Non-empty text while the service is stopped and a real title is
                    // shown becomes "", matching the Stopped case above.
                    String statusText = intent
                            .getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.NOW_PLAYING_TEXT");
                    if (statusText == null || statusText.length() == 0) {
                        statusText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (Audio591615.this.statusText != null
                                    && !Audio591615.this.statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                            }
                        }
                    }
                    setTrackTitle(statusText);
                } else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title; a null one changes nothing.
                    String statusText = intent
                            .getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }


        }

    }

    /**
     * Receiver for AudioCacheService updates.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {


        }
    }

    /**
     * Receiver for ringtone setting updates.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for playlist updates.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean wasPlaying;
            if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced. True when the service has no playlist or
                // holds one that isSame as the old field.
                wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSame(playlist);
                }

                // The saved modes override whatever the loaded file carried.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.SequenceMode shuffle = getShuffleMode();

                // The loaded list is read from the manager's static slot, the same one
                // expandPlaylist and savePlaylist write.
                Playlist updated = Audio591615_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = mode;
                    playlist.sequenceMode = shuffle;
                    // Handing over before the view refresh lets autoplay inside
                    // refreshPlaylistView see the service's state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved back at once. The expanded branch relies on
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

                    // When the service was idle or on this list, it is given the new object with
                    // resume position reset.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = false;
                if (audioService != null) {
                    wasPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSame(playlist);
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.SequenceMode shuffle = getShuffleMode();

                Playlist updated = Audio591615_PlaylistManager.getCurrentPlaylist();
                if (updated != null) {
                    playlist = updated;
                    playlist.repeatMode = mode;
                    playlist.sequenceMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf throws on an unknown status name. Of the listed statuses, only
                    // ERROR_EXPANDING has an effect: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);

                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();

                            break;
                        }
                        default: {

                        }
                    }
                }
            }
        }

    }

    /**
     * Runnable for updating progress.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {

                // After onStop nulls seekBar, the next run does nothing and does not reschedule,
                // which ends the loop.
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTime = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    // The loop continues only while the service reports playing; updatePlayerUi
                    // restarts it later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refresh the playlist View.
     */
    private void refreshPlaylistView() {
        // With no list view yet nothing happens, and the autoplay flags stay set for
        // onServiceConnected.
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio591615);

            playlistView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Scrolls to the row savePlaybackState stored, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        boolean wasPlaying = false;

        // A pending autoplay or refresh plays only when the service is stopped, or paused on
        // another playlist, so audio already playing is not cut off. Both flags are cleared once
        // checked.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                // For example, a service paused on this same playlist gives isCurrent true and
                // wasPlaying false, so nothing restarts.
                wasPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent);
                if (wasPlaying) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isCurrent = playlist.isSame(audioService.getPlaylist());
                wasPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrent);
                if (wasPlaying) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }

    }
    /**
     * -1 means no autoplay. It is set from the AutoPlayTrack launch extra and consumed by
     * onServiceConnected or refreshPlaylistView, whichever runs with both a service and a
     * playlist.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as NO_POSITION from a recycled row, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the track position; onContextItemSelected
        // decodes both. The groups are 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                // Info is offered only when the item exists. The other actions are added either
                // way.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option needs both its enabled flag and phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 is not a track position, so such items go to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 only stores the track and shows the spinner. onPrepareDialog then starts the
        // fetch and later shows the info dialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    pendingTrack = selected;
                    showDialog(DIALOG_GET_METADATA);
                }
            }
            return true;
        }

        // Groups 1 to 3 start the permission chain for their sound type. The enabled flags are
        // checked again here.
        switch (groupId) {
            case 1: {
                if (ringtoneEnabled) {
                    setRingtone(itemId);
                }
                return true;
            }
            case 2: {
                if (notificationEnabled) {
                    setNotificationSound(itemId);
                }
                return true;
            }
            case 3: {
                if (alarmEnabled) {
                    setAlarmSound(itemId);
                }
                return true;
            }
            case 4: {
                if (shareEnabled) {
                    // Shares describeTrack's text as plain text. A missing item or playlist shows
                    // a toast instead and starts no activity.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String about = describeTrack(selected);
                            if (about.length() == 0) {
                                about = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, about);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 11: {
                // Download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are offered for
                    // download-then-play.
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Two separate request codes from IdGenerator.nextId keep the play and load
                        // PendingIntents distinct, so one does not replace the other.
                        int requestCode = IdGenerator.nextId();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_ID",
                                    current.id);
                        }
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio591615_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent and put into the
                        // play intent, so the service can ask the manager to reload this
                        // playlist's file.
                        Intent loadIntent = Audio591615_PlaylistManager.createLoadIntent(this,
                                "Audio591615_playlist.json");
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        // PendingIntent.getService with flags 0 reuses an existing one that
                        // matches the same request code and intent. If none can be made, a toast
                        // is shown and nothing downloads.
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound, the download is requested directly with
                        // pendingPlay to fire when it finishes. Otherwise AudioCacheService is
                        // started with DOWNLOAD, AUTOPLAY true and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false, true, pendingPlay);
                        } else {
                            Intent downloadIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, with no autoplay. A bound cache handles it and returns early;
            // otherwise the service is started with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            // Both 14 and 15 play the track at this position.
            case 14:
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // 16 pauses and 17 stops, but only for the current track of the playlist the service
            // holds. Resume position and restart flag are cleared before the intent is sent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setRestartPlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the player seeks to 0. In both branches the cache's
                    // saved position for that uri is reset to 0 when the cache is bound, and the
                    // list redraws only if something changed.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setRestartPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file for the track, directly when the cache is bound and through
            // a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper shared by every instance of this screen.
        boolean ret = sharedHelper.isReachable(this,
                "material");

        return ret;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;

        return handle;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591615_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String ret = "Audio";

        return ret;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handle results of permission requests. If the request is granted, set the pending track as
     * the requested sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound requests. An empty result array, as when the prompt is
        // interrupted, or a denial sets nothing. Other codes go to the superclass.
        switch (requestCode) {
            case (1): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The granted request code is mapped to a sound type by
                    // setTrackAfterPermissionCheck. The track index comes from pendingTrackIndex,
                    // stored when the request was made.
                    setTrackAfterPermissionCheck(requestCode, pendingTrackIndex);
                }
                break;
            }
            case (2): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAfterPermissionCheck(requestCode, pendingTrackIndex);
                }
                break;
            }
            case (3): {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAfterPermissionCheck(requestCode, pendingTrackIndex);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, so a stale index can never reach setTrackAsSound later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; the permission is checked again directly. If it is
        // granted and a request is pending, the flow moves on to storage permission; otherwise the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this manager, so it must exist before onStart
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591615_activity_title);
        // The player controls live in a ViewStub inflated here. If inflate returns null, the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id it has in its own layout.
            // onToolbarSwatchReady looks up the controls by R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route to onClick by view id. Missing views are skipped.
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

        // Set up the track list.
        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);

        // savePlaybackState and refreshPlaylistView read and scroll through this manager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Records whether a restored bundle held a pending track, which forces a fresh load below.
        boolean hasTrackInfo = false;

        // The theme style is resolved once and is later passed to AppInfo.getAppName when share
        // text is built.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getDefaultId(this);
        }

        // Restores the dialog, title and spinner state saved in onSaveInstanceState. A saved
        // pendingTrack means an info fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner that was pending before recreation is started once the new menu exists.
            progressStartPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent launchIntent = this.getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // -1 when the extra is absent, so no track plays on its own.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // A refresh-triggered autoplay is never pending at creation.
        refreshPending = false;
        // When the manager is idle, expandable lists are loaded from the saved file and fixed
        // lists are built straight from the resource arrays. When it is busy, only flags and the
        // spinner are set, and its broadcast will deliver the list.
        if (!Audio591615_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio591615_track_types, R.array.Audio591615_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The one-day age is used only when no info dialog is showing or pending: 1000 *
                // 60 * 60 * 24 = 86,400,000 ms. Otherwise 0 is passed.
                if (!showingTrackInfo && !hasTrackInfo) {
                    // One day
                    long maxAge = 1000 * 60 * 60 * 24;
                    loadPlaylist(maxAge);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // Fixed lists use the same asset path and saved modes as expandPlaylist, but are
                // built here in memory from the four resource arrays.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio591615/playlist_1030964_879380_591615";
                builder = builder.fromResources(this, R.array.Audio591615_track_files,
                        R.array.Audio591615_track_titles,
                        R.array.Audio591615_track_descriptions,
                        R.array.Audio591615_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.sequenceMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // Non-expandable lists are never sent to the manager here, and onStop saves only
                // expandable ones.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After a restore, these flags come from the bundle. Only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio591615_track_types, R.array.Audio591615_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio591615_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is forced into the toolbar with its own icon. Otherwise it
        // is removed from the menu.
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater and menu to add its own items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens and checks the submenu entries that match the saved modes.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu shuffleMenu = modeItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.SequenceMode mode = getShuffleMode();
                int idToCheck = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks "on".
                if (mode != Playlist.SequenceMode.SEQUENTIAL) {
                    idToCheck = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffleMenu.findItem(idToCheck);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu repeatMenu = modeItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int idToCheck = R.id.repeat_mode_off;
                // Repeat defaults to "off"; only ONE_TRACK and ALL_TRACKS change the checked item.
                switch (mode) {
                    case ONE_TRACK: {
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checkedItem = repeatMenu.findItem(idToCheck);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submenu parents and shuffle changes leave handled false, so the superclass also sees
        // them. Repeat changes count as handled only when a playlist exists.
        boolean handled = false;

        switch (item.getItemId()) {
            case (R.id.shuffle_mode): {
                break;
            }
            // Menu shuffle changes pass no message, so no toast is shown.
            case (R.id.shuffle_mode_on): {
                setShuffleMode(Playlist.SequenceMode.SHUFFLE, null);

                break;
            }
            case (R.id.shuffle_mode_off): {
                setShuffleMode(Playlist.SequenceMode.SEQUENTIAL, null);

                break;
            }
            case (R.id.repeat_mode): {
                break;
            }
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case (R.id.refresh): {
                // Saves scroll and player state before the list is replaced, then expands again.
                // PLAYLIST_EXPANDED later refreshes the view and stops the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case (R.id.goto_current_track): {
                // This action only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case (R.id.stop): {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            }
            case (R.id.share): {
                String about = "";
                String description;
                // Prefers the service's now-playing text when a player is prepared, even for
                // another screen's playlist, and adds the uri for web items. Without a prepared
                // player it describes this playlist's current track.
                if ((audioService != null)
                        && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, statusText);
                        about = description;
                    }
                    AudioItem selected = audioService.getCurrentItem();

                    if (selected != null) {
                        if (selected.isWebUrl()) {
                            if (about.length() > 0) {
                                about += " ";
                            }
                            about += selected.uri;
                        }
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    // describeTrack's text is used here only when the playlist has a current
                    // index.
                    about = describeTrack(playlist.getCurrentItem());
                }

                // When nothing produced text, for example a prepared service with no_track and a
                // non-web item, the share text names the app.
                if (about.length() == 0) {
                    about = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, about);
                this.startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            switch (clickedView.getId()) {
                // Play hands this playlist to the service with resume position cleared and plays
                // the playlist's current index. Index 0 is used only when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.next: {
                    // Next and previous go through the service only while it plays this playlist.
                    // Otherwise they move the local current index and redraw the list, and nothing
                    // starts playing.
                    if (isPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        Audio591615.this.startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        this.startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        this.startService(stopIntent);
                    }

                    break;
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for each.
                case R.id.indicator_shuffle: {
                    Playlist.SequenceMode shuffle = getShuffleMode();
                    if (shuffle == Playlist.SequenceMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.SequenceMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.SequenceMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast naming the new mode.
                    Playlist.RepeatMode repeat = getRepeatMode();
                    switch (repeat) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change. onPause sets it
        // back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode is read again on every start, so a preference changed elsewhere takes
        // effect.
        streamMode = PodcastPreferences.getPlaybackMode(this);

        // serviceBindRequested blocks a second bind while the first connection is still pending.
        // onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent(
                    "com.lanvalio.super_music_abderahim_esaouiri.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound. Its connection starts the cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager, so only broadcasts sent
        // inside this app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.lanvalio.super_music_abderahim_esaouiri.broadcast.STATE_CHANGED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.POSITION_CHANGED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.TRACK_CHANGED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playlistFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // This filter listens for the manager's load, save, expand and error replies that
        // PlaylistManagerReceiver handles.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanvalio.super_music_abderahim_esaouiri.Audio591615.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Without a connected service this shows the reset state; onServiceConnected calls it
        // again once bound.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, a list last left expanded is expanded again and a saved one is
        // reloaded with the one-day age. Other states do nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            // The banner refresh above happens only for expandable lists.
            PlaylistStatus status = Audio591615_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // One day
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending. onCreate treats its presence as an info dialog to
        // restore.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // The key must match the one onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog shows. Otherwise the bundle
        // gets no TrackInfoScrollY, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfo = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfo != null) {
                    trackInfoScrollY = trackInfo.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, so no
        // second request overlaps.
        if (playlistExpandable) {
            if (!Audio591615_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling lets the sync loop exit at its next isCancelled check and keeps onPostExecute
        // from touching the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release Audio Service links before exiting
        if (serviceBound || serviceBindRequested) {
            // serviceBindRequested is included because the connection may not have arrived yet,
            // and unbinding covers that case too.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart. progressUpdater
        // stops at its next run because seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An info fetch still running is cancelled with interrupt allowed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Dropping these references stops later callbacks from reopening dialogs or using the
        // service after destruction.
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        // Runs before every showing of a managed dialog. The track info branch fills views and the
        // metadata branch starts the fetch.
        super.onPrepareDialog(which, dialog);


        if (which == DIALOG_TRACK_INFO) {
            TextView titleView = null;

            View albumHeading = null;
            View albumLine = null;
            TextView albumView = null;

            View artistHeading = null;
            View artistLine = null;
            TextView artistView = null;

            View yearHeading = null;
            View yearLine = null;
            TextView yearView = null;

            View shoutcastHeading = null;
            View shoutcastLine = null;
            TextView shoutcastView = null;

            View descriptionHeading = null;
            View descriptionLine = null;
            TextView descriptionView = null;

            // The rows are filled only while showingTrackInfo is set. Otherwise the dialog shows
            // whatever it held before.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String noTitle = getString(R.string.track_has_no_title);
                        String title = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title string.
                        if (title == null || title.length() <= 0) {
                            title = noTitle;
                        }

                        titleView.setText(title);
                    }

                    // Artist, album, year, stream info and description each have a heading, a
                    // divider line and a text view. The three are shown for non-empty text and set
                    // to GONE otherwise.
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view. This happens only when the description row is visible.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (which == DIALOG_GET_METADATA) {
            // Preparing the metadata dialog starts the fetch. Live streams with a uri not marked
            // bad use MetadataFetchTask, and a stream whose uri matches lastBadHtml goes straight
            // to empty info.
            final AudioItem track = pendingTrack;
            // Without a track the else branch only closes the spinner and reports an error.
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    String htmlUrl = track.uri;
                    // A stream whose uri matches lastBadHtml skips the network fetch and shows
                    // empty info right away.
                    if (isNewMetadataHtml(htmlUrl)) {
                        pendingTrack = track;
                        MetadataFetchTask.ResultListener listener = new MetadataListener(this, track);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        String[] uris = new String[]{
                                track.uri
                        };
                        task.execute(uris);
                    } else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                } else {
                    // Non-stream tracks always go through a TrackInfoListener, whether they are
                    // assets or not.
                    pendingTrack = track;
                    TrackInfoCallback listener = new TrackInfoListener(this, track);

                    // Bundled assets are read through a file descriptor. Other tracks are fetched
                    // by uri with FileMetadataTask.
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String trackUrl = track.uri;
                            // Rebuilt while its list still loads, the screen has no folder yet: no asset is found
                            if (playlist == null) {
                                throw new FileNotFoundException("No playlist folder yet");
                            }
                            String folderName = playlist.folder;
                            // Asset names are taken relative to the playlist folder when one is
                            // set. For example, folder F and uri t open F/t.
                            if ((folderName != null) && !"".equals(folderName)) {
                                trackUrl = folderName + "/" + trackUrl;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(trackUrl)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_METADATA);
                                        showTrackInfo(track, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        metadataTask = task;
                        String[] uris = new String[]{
                                track.uri
                        };
                        task.execute(uris);
                    }

                }
            } else {
                // Without a pending track there is nothing to fetch. The progress dialog is
                // removed by a posted call rather than during its own preparation, and a toast
                // says that no info could be had.
                if (handler != null) {
                    // TrackInfoErrorTask gets this activity and runs on the main thread later.
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Task that brings the cache states of the playlist's items up to date with the files on
     * storage and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned right after construction and before execute. doInBackground reads the
         * activity's fields from a worker thread.
         */
        Audio591615 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // The work needs both a playlist and a bound cache service. Otherwise changed stays
            // false and nothing redraws.
            if (playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change takes effect on the next
                // sync.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                // With a playback service, the loop also sets PLAYING, STREAMING, PAUSED or
                // STOPPED and starts queued downloads. Without one, only the cached flags and
                // DOWNLOADED states are repaired.
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is playing, isCurrent is false and currentItem is
                    // AudioItem.none(), so no track here is treated as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each step, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Only tracks the cache service knows about are repaired. Others
                                // are checked only for the current-track state below.
                                if (cacheItem.cached) {
                                    // A track marked cached whose file is gone, or any while
                                    // caching is disabled, loses the cached flag.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item not marked cached becomes cached if
                                    // caching is on and its file exists; otherwise it is reset to
                                    // NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the cache item fetched above, so a status just changed
                                // by setStatus in this pass is not reflected here.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started only while automatic downloads are
                                // enabled and the track is downloadable and not a live stream.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track of this playlist, the service's playing or
                            // paused state overrides any status set above. A stopped service
                            // leaves it as is.
                            if (isCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // In this branch there is no service to compare against, so current-track
                    // states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached item whose file still exists with caching on is left
                                // alone; otherwise it loses the flag.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or status changed, because unchanged
                                // items continue past it.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed tells onPostExecute whether the list needs a redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
