/*
 * A bound and started service that owns one MediaPlayer for the current playlist track. Screens
 * bind to it to read state and call the setters, and send action intents to onStartCommand to
 * play, pause, stop and change tracks. play builds a fresh player for each track and prepares it
 * asynchronously; its listeners start playback, advance or stop, and report errors. Every state
 * change goes through setState, which copies it into the playlist, keeps or drops the foreground
 * notification and broadcasts it. The static running reference lets playlist managers hand a
 * loaded list back on the main thread.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist. The screens bind to it (with the START or the PLAY intent) to read
 * its state, start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents, and follow it through
 * its local broadcasts. While it plays it runs in the foreground, so it outlives the screen.
 */
public class AudioService extends Service {
    /**
     * Preparing lies between loading a track and starting it; only Playing and Paused have a
     * player that can be queried.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    static final String PREFIX = "com.lanvalio.super_music_abderahim_esaouiri.";
    static final String ACTION = PREFIX + "audio.action.";
    static final String EXTRA = PREFIX + "extra.";
    static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL_ID = "playback";

    /** The created service, which the managers' hooks reach on the main thread. */
    private static AudioService running;

    /** Where the next prepared track starts, in ms; a prepared track uses it up. */
    public int resumePosition;
    /** Whether the next PLAY of the paused track resumes it; each PLAY sets it back to true. */
    private boolean restartPlayback = true;
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Null between tracks and after release; each play makes a new one.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The screen's own Playlist object, shared rather than copied, as setPlaylist keeps it.
     */
    private Playlist playlist;
    /** The track in the player. */
    private AudioItem loadedItem;
    /**
     * Set for each track by setDataSource: true when the audio comes over the network rather than
     * from an asset or a cached file.
     */
    private boolean streaming;
    /**
     * The title, or the uri, of the loaded track; shown in the notification and kept for the error
     * message.
     */
    private String nowPlayingText = "";
    /** The id of the list a download's PLAY waits for, and the track to play from it. */
    private String waitingPlaylistId;
    /**
     * Read only after waitingPlaylistId matches a loaded list.
     */
    private int waitingIndex;

    /**
     * Called by a playlist manager, on its worker thread, after it loaded a saved playlist. A
     * service that waits for that list plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The manager calls from a worker thread; posting to the main looper keeps every access to
        // the service's fields on one thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Ignored unless a service exists and waits for this exact id, so a load of some other
            // list does nothing.
            if (running != null && playlist.id != null && playlist.id.equals(running.waitingPlaylistId)) {
                // Cleared first, so a second load of the same list does not start the track again.
                running.waitingPlaylistId = null;
                running.playlist = playlist;
                running.play(running.waitingIndex);
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, after it expanded a playlist; it gets
     * the expanded list. The screen hands the expanded list over itself.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks reach only a live service.
        running = this;
        // Channels exist from O on; creating an existing channel again does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Frees the current player's resources along with the service.
        release();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The action strings come from the getters, so senders and these checks share one source.
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action) && state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Past the last track it stops, unless the list repeats all tracks.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                // next has already moved the current index, so the new index is played.
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        } else if (getPreviousAction().equals(action) && playlist != null) {
            // On the first track it plays that track again from its start.
            playlist.previous();
            play(playlist.getCurrentIndex());
        }
        // A killed service is not restarted to replay an old command.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY from a finished download names its list: when that isn't this service's list, the
     * service shows the track's title, has the list's manager load the saved list, and plays the
     * track once onPlaylistLoaded hands the list over.
     */
    private void onPlay(Intent intent) {
        // Defaults to the first track when the intent names none.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // With no id, or the id of the current list, the track plays from the list the service
        // already has.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            setNowPlayingText(title != null ? title : "");
            try {
                ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
            } catch (PendingIntent.CanceledException e) {
                // A load intent that can no longer be sent fails like a player error: playback
                // stops and ERROR is broadcast.
                fail();
            }
        } else if (state == PlayerState.Paused && restartPlayback && playlist != null
                && AudioItem.areSame(playlist.getItem(index), loadedItem)) {
            // Reached only while paused with restartPlayback still true and the same track at
            // index; the index is set so that NEXT and PREVIOUS count from it.
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
        } else {
            // A different track, a stopped player or a restart request loads the track anew from
            // its start.
            play(index);
        }
        // The flag lasts for one PLAY: setRestartPlayback(false) affects only the next one.
        restartPlayback = true;
    }

    /**
     * Loads the track at index into a new player and prepares it; it starts once prepared.
     */
    private void play(int index) {
        // The old player is released first, so at most one MediaPlayer exists.
        release();
        loadedItem = playlist != null ? playlist.getItem(index) : null;
        // With no list, or no item at index, the service stops rather than leaving a player with
        // nothing loaded.
        if (loadedItem == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        // Runs once prepareAsync finishes, and resumePosition applies to this track only.
        player.setOnPreparedListener(mp -> {
            // For example, a resumePosition of 30000 seeks 30 s in before start and goes back to
            // 0, so the next track starts at its beginning.
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
                resumePosition = 0;
            }
            mp.start();
            setState(PlayerState.Playing);
        });
        player.setOnCompletionListener(mp -> {
            // ONE_TRACK replays the current index without calling next; any other mode advances
            // with the same reason a NEXT press uses.
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener.
            fail();
            return true;
        });
        // Set directly before setState so that the foreground notification built there already
        // shows this track; setNowPlayingText then broadcasts it. An untitled track shows its uri.
        nowPlayingText = TextUtils.isEmpty(loadedItem.title) ? loadedItem.uri : loadedItem.title;
        setState(PlayerState.Preparing);
        setNowPlayingText(nowPlayingText);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        try {
            setDataSource(loadedItem);
            // Asynchronous, so a network track does not block the main thread; the prepared
            // listener starts playback.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset that cannot be opened, or a source the player rejects, ends playback and
            // broadcasts the error.
            fail();
        }
    }

    /**
     * Gives the player item's audio: an asset from the playlist's folder, a track that the cache
     * service downloaded from its file in the cache folder, any other track by its URL over the
     * network.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // A downloaded copy wins over both the network and the assets, whatever the item's type.
        File cached = AudioCacheMap.cachedCopy(item.uri);
        // True only for a non-asset track with no existing cached file.
        streaming = !item.isAsset() && cached == null;
        if (cached != null) {
            player.setDataSource(cached.getPath());
        } else if (streaming) {
            player.setDataSource(item.uri);
        } else {
            String folder = playlist.folder;
            // For example, folder rock and uri a.mp3 open rock/a.mp3; an empty folder opens the
            // uri at the assets' root.
            AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The player does not need the descriptor once setDataSource returns, so it is
                // closed here either way.
                fd.close();
            }
        }
    }

    /**
     * Ends playback; the service ends too once no screen is bound.
     */
    private void stop() {
        release();
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        // Ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void fail() {
        // Captured before stop, which clears nowPlayingText.
        String text = nowPlayingText;
        stop();
        // Broadcast after Stopped, so receivers get the state change first.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error, text)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records the state in the playlist, keeps the service in the foreground while it plays or
     * prepares a track, and broadcasts the state.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist is the screen's own object, so the screen sees the state without a
            // broadcast.
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // The notification reopens the screen that owns the list.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Id 1 keeps the player's notification apart from the cache services' 2 and 3; calling
            // again with the same id updates the notification.
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(nowPlayingText)
                    .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                    .build());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it too.
            stopForeground(newState == PlayerState.Stopped);
        }
        // The state goes out by enum name, which valueOf turns back into a PlayerState.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void send(Intent broadcast) {
        // Every broadcast gets CATEGORY_DEFAULT, as the cache services' broadcasts do.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Keeps the screen's own list, so that both see its current track and player state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * Whether the next PLAY of the paused track resumes it where it paused (false: it starts over).
     */
    public void setRestartPlayback(boolean restartPlayback) {
        this.restartPlayback = restartPlayback;
    }

    public void seekTo(int ms) {
        // A seek while preparing or stopped is ignored and broadcasts nothing.
        if (isPrepared()) {
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /** The loaded track plays from the network. */
    public boolean isStreaming() {
        // False while a network track is still preparing, because isPrepared is false then.
        return isPrepared() && streaming;
    }

    public PlayerState getState() {
        return state;
    }

    /** The track's length in ms, or -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the track in ms, or -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track being prepared or played, or "" for none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no list the mode is not kept, and getRepeatMode then reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.SequenceMode getSequenceMode() {
        // SEQUENTIAL when there is no list.
        return playlist != null ? playlist.sequenceMode : Playlist.SequenceMode.SEQUENTIAL;
    }
}
