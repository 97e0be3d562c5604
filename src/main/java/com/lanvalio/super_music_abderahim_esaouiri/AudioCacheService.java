/*
 * Runs as an Android service that tracks audio downloads in a map keyed by source URI. It drives
 * three helper services: FileDownloader fetches files, and AudioCacheLoader and AudioCacheSaver
 * read and write the map under a cache file name. Four inner receivers handle their local
 * broadcast replies and report results as AUDIO_BROADCAST_* broadcasts. Callers either bind to the
 * service or send AUDIO_ACTION_* intents. Maps live in a static table keyed by cache file name,
 * and startSaver fills that table before starting the saver. A count of active downloads and a set
 * of pending URIs decide when the service leaves the foreground and saves the current map.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Background service that downloads audio files and keeps track of them in a cache map.
@SuppressWarnings({"SameParameterValue", "WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
public class AudioCacheService extends Service implements AudioCacheListener
  {
  // Action names read by onStartCommand; START and SET_ITEM are accepted but do nothing there
  // beyond starting the service.
  public static final String AUDIO_ACTION_DOWNLOAD = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DOWNLOAD";
  public static final String AUDIO_ACTION_START = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.START";
  public static final String AUDIO_ACTION_SAVE_CACHE = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.SAVE_CACHE";
  public static final String AUDIO_ACTION_LOAD_CACHE = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.LOAD_CACHE";
  public static final String AUDIO_ACTION_SET_ITEM = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.SET_ITEM";
  public static final String AUDIO_ACTION_DELETE = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.action.DELETE";

  // Local broadcast actions this service sends; STATUS_CHANGE carries the status name in
  // AUDIO_EXTRA_STATUS and the URI under the FILE extra, while SAVED, LOADED and CANCELLED carry a
  // cache file name in AUDIO_EXTRA_FILENAME.
  public static final String AUDIO_BROADCAST_DOWNLOADED = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.DOWNLOADED";
  public static final String AUDIO_BROADCAST_DOWNLOADING = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.DOWNLOADING";
  public static final String AUDIO_BROADCAST_DELETED = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.DELETED";
  public static final String AUDIO_BROADCAST_SAVED = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.SAVED";
  public static final String AUDIO_BROADCAST_LOADED = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.LOADED";
  public static final String AUDIO_BROADCAST_STATUS_CHANGE = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.STATUS_CHANGE";
  public static final String AUDIO_BROADCAST_ERROR = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.ERROR";
  public static final String AUDIO_BROADCAST_ALREADY_IN_CACHE = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String AUDIO_BROADCAST_CANCELLED = "com.lanvalio.super_music_abderahim_esaouiri.AudioCache.broadcast.CANCELLED";

  // Extra keys used on incoming action intents and on outgoing broadcasts; MERGE_AND_DELETE is set
  // by requestLoad and read back from loader replies to tell merge answers apart from normal
  // loads.
  public static final String AUDIO_EXTRA_FILENAME = "com.lanvalio.super_music_abderahim_esaouiri.extra.FILENAME";
  public static final String AUDIO_EXTRA_OVERWRITE = "com.lanvalio.super_music_abderahim_esaouiri.extra.OVERWRITE";
  public static final String AUDIO_EXTRA_ONLY_IF_CHANGED = "com.lanvalio.super_music_abderahim_esaouiri.extra.ONLY_IF_CHANGED";
  public static final String AUDIO_EXTRA_AUTOPLAY = "com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY";
  public static final String AUDIO_EXTRA_AUTOPLAY_INTENT = "com.lanvalio.super_music_abderahim_esaouiri.extra.AUTOPLAY_INTENT";
  public static final String AUDIO_EXTRA_MERGE_AND_DELETE = "com.lanvalio.super_music_abderahim_esaouiri.extra.MERGE_AND_DELETE";
  public static final String AUDIO_EXTRA_KEY = "com.lanvalio.super_music_abderahim_esaouiri.extra.KEY";
  public static final String AUDIO_EXTRA_STATUS = "com.lanvalio.super_music_abderahim_esaouiri.extra.STATUS";

  // Static table of maps by cache file name, created lazily by putMap and kept beyond any one
  // service instance; a ConcurrentHashMap takes no null keys or values, which is why putMap turns
  // a null map into a removal.
  private static Map<String, AudioCacheMap> caches;
  // Cache file the current map belongs to; empty until one is selected, and sent with each
  // download and cancel so replies can be matched against it.
  private String currentFileName = "";
  // Names of the load and the save in flight; startLoader and startSaver skip a request for the
  // same name, and the receivers set them back to empty when the matching reply arrives.
  private String loadingFileName, savingFileName;
  // Wall-clock stamps: lastChangeTime is set on each status change and each applied load,
  // lastSaveTime on each SAVED reply for the file being saved.
  private long lastSaveTime, lastChangeTime;
  // Cache file to load after the current save ends; the saver receiver starts it on SAVED,
  // CANCELLED or ERROR, and startLoader and the loader receiver clear it.
  private String pendingFileName = "";
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  // URIs whose download is under way as seen by this service; download returns at once for a URI
  // in here, and the set is dropped to null whenever it empties.
  private Set<String> pendingUris;
  // Extra listener called after each status broadcast when it is set.
  private AudioCacheListener.StatusListener externalListener;

  LocalBroadcastManager broadcastManager;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  // Number of downloads queued by download(); each ending reply for a current or pending URI
  // lowers it, and at zero or below it is reset to 0, the map is saved if changed, and the
  // foreground notification is removed.
  private int activeDownloads;

  // Turns a map's delete result into a DELETED broadcast, or an ERROR broadcast whose message
  // names the path that could not be removed.
  private AudioCacheMap.DeleteListener mapListener = (String fromUri, String toPath, boolean success) ->
    {
    if(success)
      {
      broadcastDeleted(fromUri, toPath);
      }
    else
      {
      broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    };

  // Map in use before any cache file is selected; selectFile and the loader receiver replace it,
  // and onDestroy sets it to null.
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  // Stamps lastChangeTime on every status change, which is what hasChangedSinceSave compares
  // against lastSaveTime, then broadcasts STATUS_CHANGE and finally calls externalListener when
  // set.
  private AudioCacheListener.StatusListener statusListener = (String key, CacheItem.CacheState status) ->
    {
    lastChangeTime = System.currentTimeMillis();

    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AUDIO_EXTRA_STATUS, status.name());
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FILE", key);
    broadcastManager.sendBroadcast(intent);

    if(externalListener != null) externalListener.onStatusChanged(key, status);
    };

  // A null or empty key is ignored; a null map removes the entry for the key instead of storing
  // it.
  public static void putMap(String key, AudioCacheMap map)
    {
    if(key!=null && key.length()>0)
      {
      if(caches == null) caches = new ConcurrentHashMap<>();
      if(caches != null)
        {
        if(map != null) caches.put(key, map);
        else caches.remove(key);
        }
      }
    }

  // Returns null for a null or empty key, or when putMap has never run.
  public static AudioCacheMap getMap(String key)
    {
    return (key!=null && key.length()>0 && caches!=null? caches.get(key):null);
    }

  // Saves the current cache map if it changed since the last save.
  private void saveCurrentCache()
    {
    if(hasChangedSinceSave())
      {
      // startSaver itself drops the request when a save under the same name is already running.
      startSaver(currentFileName, cacheMap);
      }
    }

  // Remembers in the shared preferences that the given cache file was not found.
  private static void markNotFound(Context context, String fileName)
    {
    if(fileName!=null && fileName.length()>0)
      {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(prefs!=null)
        {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor!=null)
          {
          // The flag is stored per file name; requestLoad reads the same key and skips loading a
          // file marked this way.
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
          }
        }
      }
    }

  // Puts the map in the static table under fileName before starting AudioCacheSaver, so the table
  // holds the map to be written. A request for the name already being saved is dropped until the
  // saver receiver clears savingFileName, and null or empty input does nothing.
  private void startSaver(String fileName, AudioCacheMap map)
    {
    if(fileName!=null && fileName.length()>0 && map!=null)
      {
      if(!fileName.equals(savingFileName))
        {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putMap(fileName, map);
        intent.putExtra(AUDIO_EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        // ContextCompat starts a foreground service on Android 8 and later and a plain service
        // before that.
        ContextCompat.startForegroundService(this, intent);
        }
      }
    }

  // Makes fileName current. If the table already has a map for it, that map takes over both
  // listeners and becomes current; with merge set and a different old map, the old entries are
  // merged into it first. Otherwise a fresh empty map is stored under the name and the loader is
  // asked to fill it, and the old map's entries are not carried over.
  private void selectFile(String fileName, boolean merge)
    {
    AudioCacheMap map = getMap(fileName);
    if(map == null)
      {
      // If there is no cache map for the selected file, create a new one and load it.
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = statusListener;
      putMap(fileName, cacheMap);
      startLoader(fileName);
      }
    else
      {
      // If there is an existing cache map for the selected file, ...
      map.deleteListener = mapListener;
      map.statusListener = statusListener;
      if(merge && cacheMap!=null && map!=cacheMap)
        {
        // ... Merge any differences if needed.
        map.mergeFrom(cacheMap);
        }
      cacheMap = map;
      }

    currentFileName = fileName;
    }

  // Example: a change at 1000 ms and a save at 900 ms give true; equal stamps give false, as does
  // no change since the last SAVED reply.
  private boolean hasChangedSinceSave()
    {
    return (lastChangeTime > lastSaveTime);
    }

  // Built once and reused, so progress updates only change text and progress on the same builder;
  // the channel id must match the channel created in onCreate for Android 8 and later.
  private NotificationCompat.Builder createNotificationBuilder()
    {
    if(notificationBuilder == null)
      {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
      }

    return notificationBuilder;
    }

  // Saves the current cache map under the given file name.
  private void saveFile(String fileName)
    {
    startSaver(fileName, cacheMap);
    }

  // Starts AudioCacheLoader unless the name is null, empty or already loading; the loader receiver
  // clears loadingFileName on LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or
  // ERROR for the loading name.
  void startLoader(String fileName)
    {
    if(fileName!=null && fileName.length()>0 && !fileName.equals(loadingFileName))
      {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra(AUDIO_EXTRA_FILENAME, fileName);
      loadingFileName = fileName;
      startService(intent);
      // A pending load for this name is now running, so the saver receiver must not start it
      // again.
      if(fileName.equals(pendingFileName)) pendingFileName = "";
      }
    }

  // The set is created on first use; adding a URI that is already pending changes nothing.
  private void addPending(String key)
    {
    if(pendingUris == null) pendingUris = new ArraySet<>();
    pendingUris.add(key);
    }

  boolean isPending(String uri)
    {
    return (pendingUris != null && uri != null && pendingUris.contains(uri));
    }

  @Override
  public IBinder onBind(Intent intent)
    {
    return new ServiceBinder<>(this);
    }

  // Returning true makes the system call onRebind when clients bind again.
  @Override
  public boolean onUnbind(Intent intent)
    {
    return true;
    }

  // Sets the cache folder, creates the notification channel on Android 8 and later, makes sure a
  // live map has the status listener, and registers the four receivers; each null check prevents a
  // second registration of the same receiver.
  @Override
  public void onCreate()
    {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Downloads go to the "audio" folder in the app's cache folder.
    AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
      // Low importance, with no lights, vibration, badge or lock-screen display, keeps the
      // download notification quiet.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
      }

    // A null or shared EMPTY map is replaced first, so the status listener set next goes onto a
    // map owned by this service.
    if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
    cacheMap.statusListener = statusListener;

    if(downloaderReceiver == null)
      {
      // Downloader replies; each carries the cache file name it was started with, which
      // FileDownloaderReceiver compares with currentFileName.
      IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
      }

    if(saverReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null)
        {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Clearing the guard name lets the first startSaver call go ahead.
        savingFileName = "";
        }
      }

    if(loaderReceiver == null)
      {
      IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null)
        {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Clearing the guard name lets the first startLoader call go ahead.
        loadingFileName = "";
        }
      }

    if(updaterReceiver == null)
      {
      // Replies from AudioCacheUpdater, which is started for downloads that belong to another
      // cache file.
      IntentFilter filter = new IntentFilter("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null)
        {
        broadcastManager.registerReceiver(updaterReceiver, filter);
        }
      }
    }

  // Handles the actions sent with startService().
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    String action = intent.getAction();
    if(action.equals(AUDIO_ACTION_START))
      {
      // Nothing to do.
      }
    else if(action.equals(AUDIO_ACTION_SAVE_CACHE))
      {
      String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
      if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        {
        // No filename specified, use the current cached file instead.
        fileName = currentFileName;
        }

      // Without ONLY_IF_CHANGED the file is saved even when nothing changed; with it, only when
      // lastChangeTime is newer than lastSaveTime.
      if(!intent.getBooleanExtra(AUDIO_EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave())
        {
        // If the name is still empty after the fallback, startSaver does nothing.
        saveFile(fileName);
        }
      }
    else if(action.equals(AUDIO_ACTION_LOAD_CACHE))
      {
      String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
      if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
        {
        // No filename specified, use the current cached file instead.
        fileName = currentFileName;
        }

      // startLoader skips an empty name or one that is already loading.
      startLoader(fileName);
      }
    else if(action.equals(AUDIO_ACTION_SET_ITEM))
      {
      // Nothing to do.
      }
    else if(action.equals(AUDIO_ACTION_DOWNLOAD))
      {
      // The autoplay PendingIntent is read back from the downloader's DOWNLOADED reply when
      // AUTOPLAY is set there.
      download(intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI"),
        intent.getBooleanExtra(AUDIO_EXTRA_OVERWRITE, false),
        intent.getBooleanExtra(AUDIO_EXTRA_AUTOPLAY, false),
        intent.getParcelableExtra(AUDIO_EXTRA_AUTOPLAY_INTENT));
      }
    else if(action.equals(AUDIO_ACTION_DELETE))
      {
      // The result of deleteCachedFile is not used here; outcomes reach listeners as DELETED or
      // ERROR broadcasts.
      deleteCachedFile(intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI"));
      }

    // Don't restart the service if the system kills it.
    return START_NOT_STICKY;
    }

  @Override
  public void onTaskRemoved(Intent rootIntent)
    {
    super.onTaskRemoved(rootIntent);
    }

  // Unregisters all receivers so no reply is handled during teardown. It then starts a save if the
  // map changed and detaches the listeners, because the map may stay in the static table after the
  // service is gone.
  @Override
  public void onDestroy()
    {
    if(downloaderReceiver != null)
      {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
      }

    if(saverReceiver != null)
      {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
      }

    if(loaderReceiver != null)
      {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
      }

    if(updaterReceiver != null)
      {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
      }

    // startSaver stores the map in the static table under currentFileName before the field below
    // is set to null.
    saveCurrentCache();

    if(cacheMap != null)
      {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
      }

    cacheMap = null;
    super.onDestroy();
    }

  @Override
  public void onLowMemory()
    {
    super.onLowMemory();
    }

  // Asks the loader to read fileName with MERGE_AND_DELETE, unless the name is current or was
  // marked not found earlier. loadingFileName is not set, so the loader receiver's merge branches
  // handle the reply. fileName must not be null.
  public void requestLoad(String fileName)
    {
    if(fileName.length()>0)
      {
      boolean notFound = false;
      if(fileName.length()>0)
        {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(prefs!=null) notFound = prefs.getBoolean("notfound_"+fileName, false);
        }

      if(!notFound)
        {
        if(!fileName.equals(currentFileName))
          {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra(AUDIO_EXTRA_FILENAME, fileName);
          intent.putExtra(AUDIO_EXTRA_MERGE_AND_DELETE, true);
          startService(intent);
          }
        }
      }
    }

  // Switches the current cache file; the same name returns at once and fileName must not be null.
  // On the first selection, when the current name is empty, the entries gathered so far are merged
  // into a reused map. Later switches put the old map back under its name, save it, and then
  // select the new file without merging.
  public void setCacheFile(String fileName)
    {
    if(fileName.length()>0)
      {
      if(cacheMap!=null)
        {
        if(fileName.equals(currentFileName)) return;

        if(currentFileName==null || currentFileName.length()<=0)
          {
          // No file selected yet: keep the current entries in the new one.
          selectFile(fileName, true);
          return;
          }

        // There is already a selected file: save it first.
        putMap(currentFileName, cacheMap);
        saveFile(currentFileName);
        }

      selectFile(fileName, false);
      }
    }

  // Returns CacheItem.empty() when no map is set, as after onDestroy.
  public CacheItem getCacheItem(String fromUri)
    {
    return (cacheMap!=null? cacheMap.getItem(fromUri):CacheItem.empty());
    }

  public boolean isAvailable(String fromUri)
    {
    return (cacheMap!=null && cacheMap.isAvailable(fromUri));
    }

  public boolean isCached(String fromUri)
    {
    return (cacheMap!=null && cacheMap.isCached(fromUri));
    }

  // Returns an empty string when no map is set.
  public String getCachePath(String fromUri)
    {
    return (cacheMap!=null? cacheMap.getFilePath(fromUri):"");
    }

  // The path in the cache folder of a cache item's file name.
  public String getCacheFilePath(String fileName)
    {
    // Joins the folder set in onCreate with fileName; for example, 'song.mp3' gives the path of
    // song.mp3 inside the app cache's audio folder.
    return new File(AudioCacheMap.cacheDir, fileName).getPath();
    }

  // Same as download with no overwrite and no autoplay.
  public boolean downloadFile(String fromUri)
    {
    return download(fromUri, false, false, null);
    }

  // Only a URI in QUEUED or DOWNLOADING state gets a CANCEL request. The outcome arrives later as
  // a CANCELLED reply handled by FileDownloaderReceiver, and the cache file name is sent the same
  // way as in download.
  public void cancelDownload(String fromUri)
    {
    if(cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
      CacheItem.CacheState status = cacheMap.getStatus(fromUri);
      if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
        {
        Intent intent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
        }
      }
    }

  // These setters do nothing when no map is set; each change reaches statusListener through the
  // map.
  public void setCached(String fromUri, boolean cached)
    {
    if(cacheMap != null) cacheMap.setCached(fromUri, cached);
    }

  public void setStatus(String fromUri, CacheItem.CacheState status)
    {
    if(cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

  public void setPlaybackPosition(String fromUri, int value)
    {
    if(cacheMap != null) cacheMap.setProgress(fromUri, value);
    }

  // Returns true whenever the URI was marked cached, before any file is removed. The file is
  // deleted on a FileDeleteTask whose callback resets the entry and broadcasts. Returns false for
  // no map, a null or empty URI, or an entry not marked cached.
  public boolean deleteCachedFile(String fromUri)
    {
    if(cacheMap != null && fromUri != null && fromUri.length() > 0)
      {
      if(cacheMap.isCached(fromUri))
        {
        String path = cacheMap.getFilePath(fromUri);
        if(path != null && path.length() > 0)
          {
          File file = new File(path);
          if(file.exists())
            {
            // The map outlives this service in the static table, and the delete may end after onDestroy.
            AudioCacheMap map = cacheMap;
            FileDeleteTask task = new FileDeleteTask(deleted ->
              {
              if(deleted)
                {
                // All clear.
                map.setCached(fromUri, false);
                map.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastDeleted(fromUri, path);
                }
              else
                {
                // Unable to delete file.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
              });
            task.execute(path);
            }
          else
            {
            // With no file on disk only the entry is reset; no DELETED broadcast is sent.
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
          }

        return true;
        }
      }

    return false;
    }

  // A URI already pending returns true at once, with no new notification and no count change.
  // Only a download that is queued counts one active download and enters the foreground.
  public boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
    if(isPending(fromUri)) return true;

    if(cacheMap != null)
      {
      if(fromUri!=null && fromUri.length()>0)
        {
        // A download is needed when overwrite is set, the entry is not marked cached, or its
        // recorded file is missing. For example, a cached entry whose file was removed from the
        // cache folder is downloaded again.
        if(overwrite || !cacheMap.isCached(fromUri) || !(new File(cacheMap.getFilePath(fromUri))).exists())
          {
          // When network use is not allowed nothing changes and false is returned.
          if(CachePrefs.isNetworkAllowed())
            {
            Notification notification = createNotificationBuilder()
              .setContentText("")
              .build();

            // The count rises before startForeground so each ending reply can balance it; later
            // downloads reuse the same notification id, so one notification stands for all of
            // them.
            ++activeDownloads;
            startForeground(R.id.audio_download_notification, notification);

            // If the requested file is not present or overwriting is requested,
            // then initiate a download.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // The folder is created before the path is made so the downloader can write into it;
            // mkdirs does nothing when the folder exists.
            File dir = new File(cacheMap.getCacheDir());
            dir.mkdirs();

            // The new path is stored in the entry first and TO_PATH is then read back from the
            // map, so the entry and the request agree.
            String toPath = cacheMap.createDownloadPath(fromUri);
            cacheMap.setDownloadPath(fromUri, toPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", fromUri);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(AUDIO_EXTRA_AUTOPLAY, autoPlay);
            // The cache file name lets the receivers tell whether a reply belongs to the map that
            // is still current.
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoPlayIntent!=null) intent.putExtra(AUDIO_EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            // Don't let the downloader overwrite existing files.
            intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.OVERWRITE", false);

            // Watch out for URIs that point to a web page rather than an audio file!
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            intent.putStringArrayListExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(intent);
            // The URI is marked pending only after the downloader has been started.
            addPending(fromUri);
            return true;
            }
          }
        else
          {
          // Cached and present: status READY, an ALREADY_IN_CACHE broadcast, no download and no
          // change to the count.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction(AUDIO_BROADCAST_ALREADY_IN_CACHE);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", fromUri);
          intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH", cacheMap.getFilePath(fromUri));
          broadcastManager.sendBroadcast(intent);
          return true;
          }
        }
      }

    return false;
    }

  // Sends ERROR with an empty FILE extra and no message, for failures not tied to one URI or
  // reported without text.
  void broadcastError()
    {
    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
    }

  // FILE carries the URI or cache file name the error concerns, and ERROR_MESSAGE carries the
  // text.
  void broadcastErrorMessage(String fileName, String errorMessage)
    {
    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FILE", fileName);
    broadcastManager.sendBroadcast(intent);
    }

  // Cancel reports carry a cache file name in AUDIO_EXTRA_FILENAME rather than a URI.
  void broadcastCancelled(String fileName)
    {
    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AUDIO_EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
    }

  // DOWNLOADED and DELETED both carry the source URI and the local path.
  void broadcastDownloaded(String fromUri, String path)
    {
    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", fromUri);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
    }

  void broadcastDeleted(String fromUri, String path)
    {
    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", fromUri);
    intent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
    }

  void broadcastLoaded(String fileName)
    {
    Intent intent = new Intent();
    intent.setAction(AUDIO_BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(AUDIO_EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
    }

  // Applies downloader replies to the current map. A reply is used when its cache file name is
  // current, or when the current map already knows the URI through isAvailable. The active count
  // falls only for replies that are current or pending, so foreign replies do not move it.
  @SuppressWarnings("unused")
  public class FileDownloaderReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUDIO_CACHE_FILENAME");
      // A missing cache file name gives false, so such replies depend on isAvailable alone.
      boolean isForCurrent = (audioCacheFileName!=null && audioCacheFileName.equals(currentFileName));

      // DOWNLOADING
      if("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
        String uri = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI");
        if(uri!=null && uri.length()>0 && (isForCurrent || cacheMap.isAvailable(uri)))
          {
          String path = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH");

          cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
          // The URI is marked pending even if this instance did not queue it, so its later replies
          // take the pending paths below.
          addPending(uri);

          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(AUDIO_BROADCAST_DOWNLOADING);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          intentBroadcast.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI", uri);
          intentBroadcast.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH", path);
          broadcastManager.sendBroadcast(intentBroadcast);
          }
        }

      // DOWNLOADED
      if("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
        String uri = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI");
        if(uri!=null && uri.length()>0)
          {
          if(isForCurrent || cacheMap.isAvailable(uri))
            {
            String path = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH");

            // Update our file cache so we have this information loaded and ready
            cacheMap.setCached(uri, true);
            cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

            // The PendingIntent is sent only when the reply has AUTOPLAY set; a cancelled
            // PendingIntent is ignored.
            if(intent.getBooleanExtra(AUDIO_EXTRA_AUTOPLAY, false))
              {
              PendingIntent pendingIntent = intent.getParcelableExtra(AUDIO_EXTRA_AUTOPLAY_INTENT);
              if(pendingIntent != null)
                {
                try { pendingIntent.send(); }
                catch(PendingIntent.CanceledException e) { /* Do nothing */ }
                }
              }

            // Read before the URI leaves the pending set, because after removal isPending would
            // return false.
            boolean decrement = isForCurrent || isPending(uri);

            if(pendingUris != null)
              {
              pendingUris.remove(uri);
              if(pendingUris.isEmpty()) pendingUris = null;
              }

            broadcastDownloaded(uri, path);

            if(decrement)
              {
              --activeDownloads;
              if(activeDownloads <= 0)
                {
                activeDownloads = 0;
                // saveCurrentCache writes the map only if a status changed since the last save,
                // which this DOWNLOADED status did.
                saveCurrentCache();
                stopForeground(true);
                }
              }
            }

          // The download belongs to another cache file: let the updater record it there.
          if(!isForCurrent)
            {
            String path = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH");
            if(audioCacheFileName!=null && !audioCacheFileName.isEmpty() && uri!=null && !uri.isEmpty() && path!=null && !path.isEmpty())
              {
              Intent startIntent = new Intent("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              // All downloader extras are copied first, then the file name, key and path are added
              // or replaced.
              if(intent!=null) startIntent.putExtras(intent.getExtras());
              startIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
              startIntent.putExtra(AUDIO_EXTRA_KEY, uri);
              startIntent.putExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PATH", path);

              ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
              }
            }
          }
        }

      // PROGRESS
      if("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.PROGRESS".equals(action))
        {
        String fromUri = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI");
        if(fromUri!=null && fromUri.length()>0)
          {
          if(isForCurrent || cacheMap.isAvailable(fromUri))
            {
            // Byte counts default to 0 when the downloader sends none.
            long progressBytes = intent.getLongExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TOTAL_BYTES", 0);

            String toPath = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.TO_PATH");
            // Example: a path ending in '/audio/a.mp3' shows 'a.mp3'; a path with neither
            // separator is shown whole, and a null path shows empty text.
            String fileName = "";
            if(toPath != null)
              {
              fileName = toPath;
              int pos = toPath.lastIndexOf('/');
              if(pos < 0) pos = toPath.lastIndexOf('\\');
              if(pos >= 0) fileName = toPath.substring(pos + 1);
              }

            Notification notification = createNotificationBuilder()
              .setContentText(fileName)
              .setProgress((int) totalBytes, (int) progressBytes, false)
              .build();

            // Notifying with the id used by startForeground updates the foreground notification in
            // place.
            notificationManager.notify(R.id.audio_download_notification, notification);
            }
          }
        }

      // CANCELLED
      if("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.CANCELLED".equals(action))
        {
        String uri = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI");
        if(uri!=null && uri.length()>0)
          {
          if(isForCurrent || cacheMap.isAvailable(uri))
            {
            // The status becomes CANCELLED even for a URI that is not pending; only current or
            // pending replies lower the count.
            cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

            if(isForCurrent || isPending(uri))
              {
              // Remove file from pending downloads.
              if(pendingUris != null)
                {
                pendingUris.remove(uri);
                if(pendingUris.isEmpty()) pendingUris = null;
                }

              --activeDownloads;
              if(activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
                }
              }
            }
          }
        }

      // ERROR
      if("com.lanvalio.super_music_abderahim_esaouiri.FileDownloader.broadcast.ERROR".equals(action))
        {
        String uri = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.FROM_URI");
        if(uri!=null && uri.length()>0)
          {
          if(isForCurrent || cacheMap.isAvailable(uri))
            {
            // The status becomes ERROR for any matching reply, while the pending cleanup below
            // runs only for current or pending ones.
            cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.ERROR_MESSAGE");
            // The downloader's message goes in ERROR_MESSAGE, with the URI in FILE.
            if(errorMessage != null && errorMessage.length() > 0) broadcastErrorMessage(uri, errorMessage);
            else broadcastError();

            if(isForCurrent || isPending(uri))
              {
              // Remove file from pending downloads.
              if(pendingUris != null)
                {
                pendingUris.remove(uri);
                if(pendingUris.isEmpty()) pendingUris = null;
                }

              --activeDownloads;
              if(activeDownloads <= 0)
                {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
                }
              }
            }
          }
        }
      }
    }

  // Handles saver replies only for the name in savingFileName; replies for other names are
  // ignored. Each ending, whether SAVED, CANCELLED or ERROR, clears the guard and starts the
  // pending load if there is one.
  @SuppressWarnings("unused")
  public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();

      // SAVED
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
        if(fileName!=null && fileName.equals(savingFileName))
          {
          // Stamping here makes hasChangedSinceSave return false until the next status change.
          lastSaveTime = System.currentTimeMillis();

          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(AUDIO_BROADCAST_SAVED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          intentBroadcast.putExtra(AUDIO_EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(intentBroadcast);

          savingFileName = "";

          if(pendingFileName!=null && pendingFileName.length()>0)
            {
            startLoader(pendingFileName);
            pendingFileName = "";
            }
          }
        }

      // CANCELLED
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
        if(fileName!=null && fileName.equals(savingFileName))
          {
          broadcastCancelled(fileName);

          savingFileName = "";

          if(pendingFileName!=null && pendingFileName.length()>0)
            {
            startLoader(pendingFileName);
            pendingFileName = "";
            }
          }
        }

      // ERROR
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
        if(fileName!=null && fileName.equals(savingFileName))
          {
          broadcastError();

          savingFileName = "";

          if(pendingFileName!=null && pendingFileName.length()>0)
            {
            startLoader(pendingFileName);
            pendingFileName = "";
            }
          }
        }
      }
    }

  // Handles loader replies in two modes. Merge replies, marked MERGE_AND_DELETE, fold an older
  // cache file into the current map. Normal replies are applied only while their file is still
  // current.
  @SuppressWarnings("unused")
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();

      // LOADED
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
        if(fileName!=null && fileName.length()>0)
          {
          // If we were called with the intention of merging, then let's just do that and be done.
          if(intent.getBooleanExtra(AUDIO_EXTRA_MERGE_AND_DELETE, false))
            {
            // Merging happens only when the loaded name differs from the current one and the table
            // has a map under it.
            if(!fileName.equals(currentFileName))
              {
              AudioCacheMap cache = getMap(fileName);
              if(cache != null)
                {
                cache.deleteListener = mapListener;
                cache.statusListener = statusListener;
                // The loaded map takes in the current map's entries, replaces it, and is stored
                // under the current name, so its entries live on in the current cache file.
                if(cache != cacheMap && cacheMap != null) cache.mergeFrom(cacheMap);
                cacheMap = cache;
                putMap(currentFileName, cacheMap);

                // The loaded file is then deleted from app-private files storage, marked not found
                // so requestLoad skips it, and removed from the table.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if(file.exists())
                  {
                  FileDeleteTask task = new FileDeleteTask(deleted -> {});
                  task.execute(path);
                  }
                markNotFound(AudioCacheService.this, fileName);
                putMap(fileName, null);

                // A new change stamp makes the next saveCurrentCache write the merged map.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
                }
              }

            // A merge reply returns here even when nothing was merged, so it never reaches the
            // normal load path below.
            return;
            }

          // A reply for a file that is no longer current is ignored, and loadingFileName keeps its
          // value.
          if(fileName.equals(currentFileName))
            {
            // selectFile takes the map the table holds under this name; if that is not the current
            // map, the current entries are merged into it.
            selectFile(fileName, true);

            if(fileName.equals(pendingFileName))
              {
              pendingFileName = "";
              }

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
            }
          }
        }

      // CANCELLED
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);
        if(fileName!=null && fileName.equals(loadingFileName))
          {
          broadcastCancelled(fileName);
          loadingFileName = "";
          }
        }

      // FILE_NOT_FOUND
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);

        // For a merge request a missing file is only recorded as not found; no error is broadcast.
        if(intent.getBooleanExtra(AUDIO_EXTRA_MERGE_AND_DELETE, false))
          {
          markNotFound(AudioCacheService.this, fileName);
          return;
          }

        if(fileName!=null && fileName.equals(loadingFileName))
          {
          broadcastError();
          loadingFileName = "";
          }
        }

      // ERROR
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
        String fileName = intent.getStringExtra(AUDIO_EXTRA_FILENAME);

        // Errors for merge requests are ignored.
        if(intent.getBooleanExtra(AUDIO_EXTRA_MERGE_AND_DELETE, false)) return;

        if(fileName!=null && fileName.equals(loadingFileName))
          {
          broadcastError();
          loadingFileName = "";
          }
        }
      }
    }

  // Handles replies from AudioCacheUpdater for downloads recorded in another cache file. Only a
  // URI still pending here lowers the active count. SAVED for a URI that is not pending is only
  // announced.
  @SuppressWarnings("unused")
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();

      // SAVED
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.SAVED".equals(action))
        {
        String uri = intent.getStringExtra(AUDIO_EXTRA_KEY);
        if(uri!=null && uri.length()>0)
          {
          String path = intent.getStringExtra("com.lanvalio.super_music_abderahim_esaouiri.extra.PATH");

          // When the reply carries AUTOPLAY and a PendingIntent, it is sent; a cancelled
          // PendingIntent is ignored.
          if(intent.getBooleanExtra(AUDIO_EXTRA_AUTOPLAY, false))
            {
            PendingIntent pendingIntent = intent.getParcelableExtra(AUDIO_EXTRA_AUTOPLAY_INTENT);
            if(pendingIntent != null)
              {
              try { pendingIntent.send(); }
              catch(PendingIntent.CanceledException e) { /* Do nothing */ }
              }
            }

          if(isPending(uri))
            {
            // The download was started by this service: finish it.
            if(pendingUris != null)
              {
              pendingUris.remove(uri);
              if(pendingUris.isEmpty()) pendingUris = null;
              }

            broadcastDownloaded(uri, path);
            --activeDownloads;
            if(activeDownloads <= 0)
              {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
              }
            }
          else
            {
            // Not one of our pending downloads: only announce it.
            broadcastDownloaded(uri, path);
            }
          }
        }

      // CANCELLED
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
        {
        String uri = intent.getStringExtra(AUDIO_EXTRA_KEY);
        // CANCELLED and ERROR act only for a pending URI: they drop it from the set and lower the
        // count, with no broadcast.
        if(uri!=null && uri.length()>0 && isPending(uri))
          {
          if(pendingUris != null)
            {
            pendingUris.remove(uri);
            if(pendingUris.isEmpty()) pendingUris = null;
            }

          --activeDownloads;
          if(activeDownloads <= 0)
            {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
            }
          }
        }

      // ERROR
      if("com.lanvalio.super_music_abderahim_esaouiri.AudioCacheUpdater.broadcast.ERROR".equals(action))
        {
        String uri = intent.getStringExtra(AUDIO_EXTRA_KEY);
        if(uri!=null && uri.length()>0 && isPending(uri))
          {
          if(pendingUris != null)
            {
            pendingUris.remove(uri);
            if(pendingUris.isEmpty()) pendingUris = null;
            }

          --activeDownloads;
          if(activeDownloads <= 0)
            {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
            }
          }
        }
      }
    }
  }
