/*
 * Keeps, for each named metadata file, an AudioCacheMap of audio items keyed by source URI, and
 * drives separate downloader, saver, loader and updater services whose local broadcasts it
 * receives through four inner receivers. Commands arrive as start intents in onStartCommand or as
 * direct calls on the bound instance, and both paths end in downloadFile, deleteFile, startSaver
 * or startLoader. The shared state is the current map and filename, a static registry of maps by
 * filename, the set of pending URIs, and a counter of active downloads that holds the service in
 * the foreground. Item status changes mark the map dirty, and a dirty map is saved when the last
 * download finishes or the service is destroyed. Outcomes are re-broadcast under AudioCache
 * actions for the rest of the app.
 */
package syvito.somaligabay;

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

import syvito.somaligabay.CacheItem.CacheState;

/**
 * Each instance owns one current map at a time, while the static cacheMaps registry outlives the
 * instance and lets a map be picked up again by filename, also by a later instance in the same
 * process.
 */
public class AudioCacheService extends Service implements MetadataLoader {
  /** default cache size */
  private static final int DEFAULT_CACHE_SIZE = 1024;

  /** for preserving selected filenames across sessions */
  private static final String PREFS_FILE = "AudioCacheService";

  /**
   * Used both for the notification channel created on API 26 and up and for the shared
   * notification builder, so the foreground and progress notifications both appear in that
   * channel.
   */
  private static final String DL_CHANNEL_ID = "audio_cache";

  /** maps audio metadata filenames to their cache maps */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Empty means no file has been selected yet; selectFile treats that case as the first selection
   * and merges the existing map into the chosen file's map instead of discarding it.
   */
  private String currentFilename = "";
  /**
   * Name of the file the saver service is working on, or empty when none; startSaver refuses a
   * second save of the same name, and the saver receiver clears it on SAVED, CANCELLED or ERROR
   * for that name.
   */
  private String savingFilename;
  /**
   * Name of the file the loader service is working on, or empty; startLoader refuses a repeated
   * request for it, and the loader receiver clears it when that load finishes, is cancelled or
   * fails.
   */
  private String loadingFilename;

  /** Filename requested with load() when saving another one,
   *  to be used when the saving finishes */
  private String pendingLoadFilename = "";

  /**
   * Time of the last SAVED broadcast for the file being saved; together with lastChangeMillis it
   * drives isDirty. Both start at 0, so a fresh instance is not dirty.
   */
  private long lastSaveMillis;
  /**
   * Bumped on every item status change and after a successful load or merge; a value newer than
   * lastSaveMillis means there are unsaved changes.
   */
  private long lastChangeMillis;

  /** the component that we broadcast progress, etc. to */
  LocalBroadcastManager localBroadcastManager;
  /**
   * Used to update the progress notification under the same id that startForeground uses.
   */
  private NotificationManager notificationManager;

  /**
   * Each receiver is created and registered once in onCreate, then unregistered and nulled in
   * onDestroy.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /** listener notified of cache status changes */
  private StatusCallback statusListener;

  /**
   * Attached to every map this service creates or adopts; it turns a map's report of a file
   * deletion into a DELETED broadcast, or into an ERROR broadcast carrying the localized message
   * with the path when deleting failed.
   */
  private AudioCacheMap.DeleteListener mapDeleteListener = (from, path, deleted) -> {
      if (deleted) {
        broadcastDeleted(from, path);
      } else {
        broadcastErrorFor(
          from, getString(R.string.unable_to_delete_file, path)
        );
      }
  };

  /** The current cache map */
  private AudioCacheMap cacheMap =
    new AudioCacheMap(getMaxSize(), mapDeleteListener);

  /**
   * Attached to the current map. On each status change it stamps lastChangeMillis, which keeps
   * isDirty true until the next SAVED, then re-broadcasts the change as STATUS_CHANGE. It reads
   * localBroadcastManager, so it must not fire before onCreate has set that field.
   */
  private StatusCallback cacheStatusListener = (filename, state) -> {
        lastChangeMillis = System.currentTimeMillis();

        {
          // broadcast AudioCache.broadcast.STATUS_CHANGE

          Intent intent = new Intent();
          intent.setAction("syvito.somaligabay.AudioCache.broadcast.STATUS_CHANGE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          // The state travels as its enum constant name, so receivers compare it against strings
          // such as "DOWNLOADING".
          intent.putExtra("syvito.somaligabay.extra.STATUS", state.name());
          intent.putExtra("syvito.somaligabay.extra.FILE", filename);

          localBroadcastManager.sendBroadcast(intent);
        }

        // forward the notification to the registered listener, if any
        if (statusListener != null) {
          statusListener.onStatusChanged(filename, state);
        }
  };

  /**
   * URIs whose download this service has started, or seen start, and not yet finished; it is reset
   * to null whenever it becomes empty, so every reader checks for null first.
   */
  private Set<String> pendingUrls;

  /**
   * Sets up broadcasting and notifications, makes sure a current map exists with the status
   * listener attached, and registers the four receivers, each one only while its field is still
   * null.
   */
  @Override
  public void onCreate() {
      super.onCreate();

      // We are going to use this to broadcast
      // information about downloads, etc.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      // We'll need to update notifications
      notificationManager = (NotificationManager)getSystemService(
        Context.NOTIFICATION_SERVICE
      );

      // Notification channels exist only from API 26; this one is low importance, hidden on the
      // lock screen and without badge, lights or vibration, since it only carries download
      // progress.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Channel for the download progress notification

        NotificationChannel notificationChannel = new NotificationChannel(
          DL_CHANNEL_ID,
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW
        );

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        notificationChannel.setShowBadge(false);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
      }

      // The field initializer already built a map; it is rebuilt here only if it has been cleared
      // or replaced by the shared EMPTY map.
      if ((cacheMap==null)||(cacheMap==AudioCacheMap.EMPTY)) {
        cacheMap =
          new AudioCacheMap(getMaxSize(), mapDeleteListener);
      }
        // The listener field is declared after cacheMap, so it was still null when the initializer
        // built the map, and it has to be attached here.
        cacheMap.statusListener = cacheStatusListener;

      // ----------------------

      if (downloaderReceiver==null) {
        // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED, ERROR --------------------------------------

        IntentFilter localFilter = new IntentFilter(
          "syvito.somaligabay.FileDownloader.broadcast.DOWNLOADED"
        );

        localFilter.addAction(
          "syvito.somaligabay.FileDownloader.broadcast.DOWNLOADING"
        );
        localFilter.addAction(
          "syvito.somaligabay.FileDownloader.broadcast.PROGRESS"
        );
        localFilter.addAction(
          "syvito.somaligabay.FileDownloader.broadcast.CANCELLED"
        );
        localFilter.addAction(
          "syvito.somaligabay.FileDownloader.broadcast.ERROR"
        );

        // Permit sending to this setup receiver
        localFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // The DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR actions of the downloader all
        // go to this one receiver, which tells them apart by action.
        downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
        if (downloaderReceiver!=null) {

          // Register the receiver with the LocalBroadcastManager.
          localBroadcastManager.registerReceiver(
            downloaderReceiver, localFilter
          );
        }
      }

      // ----------------------

      if (saverReceiver==null) {
        // SAVED, CANCELLED, ERROR ------------------------------------------------------------------

        IntentFilter localFilter = new IntentFilter(
          "syvito.somaligabay.AudioCacheSaver.broadcast.SAVED"
        );

          localFilter.addAction(
            "syvito.somaligabay.AudioCacheSaver.broadcast.CANCELLED"
          );
          localFilter.addAction(
            "syvito.somaligabay.AudioCacheSaver.broadcast.ERROR"
          );

        // Permit sending to this setup receiver
        localFilter.addCategory(Intent.CATEGORY_DEFAULT);

        saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
        if (saverReceiver!=null) {

          // Register the receiver with the LocalBroadcastManager.
          localBroadcastManager.registerReceiver(
            saverReceiver, localFilter
          );
          // Empty means no save is in progress, which startSaver relies on when it compares names.
          savingFilename = "";
        }


      }

      // ----------------------

      if (loaderReceiver==null) {
        // LOADED, FILE_NOT_FOUND, CANCELLED, ERROR -------------------------------------------------

        IntentFilter localFilter = new IntentFilter(
          "syvito.somaligabay.AudioCacheLoader.broadcast.LOADED"
        );

        localFilter.addAction(
          "syvito.somaligabay.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
        );

        localFilter.addAction(
          "syvito.somaligabay.AudioCacheLoader.broadcast.CANCELLED"
        );

        localFilter.addAction(
          "syvito.somaligabay.AudioCacheLoader.broadcast.ERROR"
        );

        // Permit sending to this setup receiver
        localFilter.addCategory(Intent.CATEGORY_DEFAULT);

        this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
        if (loaderReceiver!=null) {

          // Register the receiver with the LocalBroadcastManager.
          localBroadcastManager.registerReceiver(
            loaderReceiver, localFilter
          );
          // Empty means no load is in progress, which startLoader relies on when it compares
          // names.
          loadingFilename = "";
        }


      }

      // ----------------------

      if (updaterReceiver==null) {
        // SAVED, CANCELLED, ERROR ------------------------------------------------------------------

        IntentFilter localFilter = new IntentFilter(
          "syvito.somaligabay.AudioCacheUpdater.broadcast.SAVED"
        );

        localFilter.addAction(
          "syvito.somaligabay.AudioCacheUpdater.broadcast.CANCELLED"
        );
        localFilter.addAction(
          "syvito.somaligabay.AudioCacheUpdater.broadcast.ERROR"
        );

        // Permit sending to this setup receiver
        localFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // Listens for the AudioCacheUpdater broadcasts that follow the SET_DOWNLOADED requests
        // FileDownloaderReceiver sends for downloads tagged with another cache file.
        updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
        if (updaterReceiver!=null) {

          // Register the receiver with the LocalBroadcastManager.
          localBroadcastManager.registerReceiver(
            updaterReceiver, localFilter
          );
        }
      }

  } // end onCreate

  /**
   * Static so that the field initializer can call it before the instance is set up; it returns the
   * fixed 1024.
   */
  static int getMaxSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY means the
   * system does not recreate the service after killing it unless start intents are still pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();

      if (action.equals(
        "syvito.somaligabay.AudioCache.action.START"
      )) {
        // Do nothing yet
      } else
      if (action.equals(
        "syvito.somaligabay.AudioCache.action.SAVE_CACHE"
      )) {
        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );

        // A missing or empty FILENAME falls back to the current file; if that is empty too,
        // startSaver receives an empty name and returns without saving.
        if ((filename==null)||(filename.length()==0))
          if ((currentFilename!=null)&&(currentFilename.length()>0))
            filename = currentFilename;

          // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than the
          // last completed save; otherwise it is always started.
          boolean only_if_changed = intent.getBooleanExtra(
            "syvito.somaligabay.extra.ONLY_IF_CHANGED",
            false
          );

          if (only_if_changed) {
            if (isDirty()) {
              saveFile(filename);
            }
          } else {
            saveFile(filename);
          }
      } else
      if (action.equals(
        "syvito.somaligabay.AudioCache.action.LOAD_CACHE"
      )) {
        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );
        // Same fallback as for saving; startLoader then ignores an empty name or one that is
        // already loading.
        if (
          (
            (filename==null)||
              (filename.length()==0)
          )
        ) {
          if (
            (currentFilename!=null) &&
              (currentFilename.length()>0)
          ) {
            filename = currentFilename;
          }
        }
        startLoader(filename);
      } else
      if (action.equals(
        "syvito.somaligabay.AudioCache.action.SET_ITEM"
      )) {

      } else
      if (action.equals
        ("syvito.somaligabay.AudioCache.action.DOWNLOAD")) {

        // The extras map onto downloadFile's parameters; its boolean result is not reported back
        // to the sender.
        String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );
        boolean overwrite = intent.getBooleanExtra(
          "syvito.somaligabay.extra.OVERWRITE",
          false
        );
        boolean autoplay = intent.getBooleanExtra(
          "syvito.somaligabay.extra.AUTOPLAY",
          false
        );
        android.app.PendingIntent autoplay_intent = intent.getParcelableExtra(
          "syvito.somaligabay.extra.AUTOPLAY_INTENT"
        );

        downloadFile(from, overwrite, autoplay, autoplay_intent);


      } else
      if (action.equals(
        "syvito.somaligabay.AudioCache.action.DELETE")) {

        String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );

        // deleteFile reports its outcome through DELETED or ERROR broadcasts, not through this
        // call.
        deleteFile(from);

      }
      return START_NOT_STICKY;
  }

  /**
   * Number of showForeground calls not yet matched by lowerForeground; each downloadFile call past
   * the pending check raises it once and each finishing path lowers it.
   */
  private int activeDownloads;

  /**
   * Every call uses the same notification id, so several downloads share one notification, which
   * is replaced rather than added to.
   */
  private void showForeground(Notification notification) {
      ++activeDownloads;
      startForeground(
        R.id.audio_download_notification,
        notification
      );

  }

  /**
   * Leaves the foreground only when the count reaches zero, clamping at zero so extra finish
   * broadcasts cannot drive it negative. For example, two downloads give 2; the first finishing
   * leaves 1 and the notification stays; the second gives 0, saves a dirty map and removes the
   * notification.
   */
  private void lowerForeground() {
      --activeDownloads;
      if (activeDownloads<=0) {
        activeDownloads = 0;
        saveIfModified();
        stopForeground(true);
      }
  }

  /**
   * Saves under the current filename only when a status change is newer than the last SAVED; with
   * no current filename startSaver does nothing.
   */
  private void saveIfModified() {
      if (isDirty()) {
        startSaver(currentFilename, cacheMap);
      }
  }

  private void saveFile(final String filename) {
      startSaver(filename, cacheMap);
  }


  /**
   * The intent carries only the filename, and the map itself is placed in the static registry
   * under that name before the saver is started.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    if (
      (filename==null)||(filename.length()==0)||
        (map==null)||
        (filename.equals(savingFilename))
    ) {
      return; // nothing to save, or already saving this file
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);

    // save audio metadata map for this file
    putMap(filename, map);

    // give filename parameter
    intent.putExtra("syvito.somaligabay.extra.FILENAME", filename);

    // Set before the service starts, so a repeated request while this save runs is dropped by the
    // check above.
    savingFilename = filename;

    // On API 26 and up a service started this way must call startForeground within a short time or
    // the system stops it.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Skips an empty name or the one already loading, records the name as loading and starts the
   * loader; the result arrives through AudioCacheLoaderReceiver.
   */
  final void startLoader(String filename) {

      if (
        (filename==null)||(filename.length()==0)||
          (filename.equals(loadingFilename))
      ) {
        // Nothing to load, or this file is already being loaded.
        return;
      }

      Intent intent = new Intent(this, AudioCacheLoader.class);

      // give filename parameter
      intent.putExtra("syvito.somaligabay.extra.FILENAME", filename);

      loadingFilename = filename;

      // Unlike the saver, the loader is started as an ordinary service.
      startService(intent);

      // loaded the data for the currently pending filename
      if (filename.equals(pendingLoadFilename)) {
        // A load deferred until a save finished is satisfied by this call, so the deferred name is
        // cleared.
        pendingLoadFilename = "";
      }
  }

  /** Keeps the map for a filename in memory, or removes it when map is null. */
  public static void putMap(String filename, AudioCacheMap map) {
    // Empty or null names are ignored, so the registry never holds an empty key.
    if ((filename==null)||(filename.length()==0)) return;
    if (cacheMaps==null) {
      // Created lazily on first use; a ConcurrentHashMap lets maps be put and read from any
      // thread.
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps!=null) {
      if (map!=null) {
        cacheMaps.put(filename, map);
      } else {
        // Passing a null map forgets the file's entry.
        cacheMaps.remove(filename);
      }
    }
  }

  /**
   * Returns null for an empty name, before any map was registered, or when nothing is registered
   * under the name.
   */
  public static AudioCacheMap getMap(String filename) {
    if ((filename==null)||(filename.length()==0)) return null;
    return ((cacheMaps!=null) ? cacheMaps.get(filename) : null);
  }

  /**
   * For a file other than the current one that was not earlier flagged as not found, asks the
   * loader to load it with MERGE_AND_DELETE; AudioCacheLoaderReceiver then merges the current map
   * into it, makes it current, deletes the file and flags it not found. The name must not be null,
   * and this path does not set loadingFilename.
   */
  public final void mergeAndDelete(String filename) {
      if (
        (filename.length()>0)&&(!isNotFound(this, filename))&&
          (!filename.equals(this.currentFilename))
      ) {
        // start loading that file's cache map, merge the new one with it and save
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("syvito.somaligabay.extra.FILENAME", filename);
        intent.putExtra("syvito.somaligabay.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
  }

  /**
   * The map is registered first so that switching back to this file later finds it in memory
   * instead of reloading it; then its save is started.
   */
  private void commitCurrent() {
      // 1. keep the current cache map in memory
      putMap(this.currentFilename, this.cacheMap);
      // 2. Save cache map asynchronously
      saveFile(this.currentFilename);
  }

  /**
   * When no map for filename is in memory, the current map is kept if retain is set, otherwise a
   * fresh empty map becomes current at once, and the file is loaded asynchronously.
   */
  private void switchTo(String filename, boolean retain) {
    // A map already in the registry is reused; otherwise the current or a fresh map is registered
    // under the filename and filled by an asynchronous load.
    AudioCacheMap map = getMap(filename);
    if (map==null) {
      // create a new map and start filling the orders from it
      // (load from file asynchronously)
      if ((!retain)||(this.cacheMap==null)) {
        this.cacheMap =
          new AudioCacheMap(getMaxSize(), mapDeleteListener);
      }
      // The listener is attached whether the map was kept or just created.
      this.cacheMap.statusListener = cacheStatusListener;
      // Registering before the load starts lets a later getMap or switchTo for the same name find
      // this map rather than create another.
      putMap(filename, this.cacheMap);
      // start loading the data for the new current filename
      startLoader(filename);
    } else {
      // A map taken from the registry may not carry this service's listeners, so both are attached
      // before it becomes current.
      map.deleteListener = mapDeleteListener;
      map.statusListener = cacheStatusListener;

      if (
        (retain) && (cacheMap!=null) &&
          (map!=cacheMap)
      ) {
        // With retain set, the entries of the outgoing map are folded into the registry map as
        // AudioCacheMap.merge defines, so items added before the switch are kept.
        map.merge(cacheMap);
      }
      this.cacheMap = map;
    }
    // The name is updated last, after the map it refers to is in place.
    this.currentFilename = filename;
  }

  /**
   * With no current map it switches directly without retaining; the same name does nothing; when
   * no file was selected yet the current entries are kept and merged; otherwise the current file
   * is registered and saved, then a switch without retaining follows. Example: current "a", select
   * "b": "a" is saved, then "b" comes from the registry or from a fresh map plus a load. The name
   * must not be null.
   */
  public final void selectFile(String filename) {
      // null or "" is not accepted; delete explicitly if needed
      if (filename.length()>0) {
        if (cacheMap==null) {
          // (first time, etc)
        } else
        if (filename.equals(this.currentFilename)) { // nothing to do
          return;
        } else if (
          (this.currentFilename==null)||
            (this.currentFilename.length()<=0)) {
          // when loading the file for the first time
          // make sure to preserve any unsaved metadata added prior to it
          switchTo(filename, true);
          return;
        } else {
          // changing files after opening the first -> don't preserve existing data
          commitCurrent();
        }
        switchTo(filename, false);
      }
  }

  /**
   * True when a status change is newer than the last completed save; a change at 5000 ms after a
   * save at 4000 ms, for example, is dirty.
   */
  private boolean isDirty() {
      return lastChangeMillis > lastSaveMillis;
  }

  /**
   * The set ignores duplicates, so adding a URI that is already pending changes nothing.
   */
  private void addPending(String from) {
      if (pendingUrls==null) {
        pendingUrls = new ArraySet<String>();
      }
      pendingUrls.add(from);
  }

  /**
   * Tolerates a null set and a null URI, returning false for either.
   */
  final boolean isPending(String from) {
      return (
        pendingUrls != null &&
        from != null &&
        pendingUrls.contains(from)
      );
  }

  /**
   * Downloads a file into the cache.
   * User can also subscribe to Download intents.
   * The progress will also be displayed in the statusbar notification.
   * further commands for the same URI will have no effect (if it's already downloading)
   * @param from
   * @return whether the command was well-formed
   */
  public final boolean download(String from) {
    // Never overwrites an existing file and never autoplays.
    return downloadFile(from, false, false, null);
  }

  /**
   * One builder is shared by the foreground and progress notifications; its setters change it in
   * place, so every build carries the last text and progress that were set.
   */
  private NotificationCompat.Builder notificationBuilder;

  private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder==null) {
        notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), DL_CHANNEL_ID
        )
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false)
        ;
      }
      return notificationBuilder;
  }

  public final boolean downloadFile(
    String from,
    boolean overwrite,
    boolean autoplay,
    android.app.PendingIntent autoplay_intent
  ) {
      // A URI already pending is accepted again without starting a second download or raising the
      // foreground count.
      if (isPending(from)) {
        return true;
      }
      // Content text is reset because the shared builder may still hold the previous file's name.
      android.app.Notification notification =
        getNotificationBuilder()
          .setContentText("")
          .build();
      // Put this Service into a foreground state, so it won't
      // readily be killed by the system, with notification
      showForeground(notification);

      // Every path that returns without starting a download calls lowerForeground to undo the
      // showForeground above.
      if (
        (cacheMap!=null)&&
          (from!=null)&&(from.length()>0)
      ) {
        String toPath;

        // When the entry is cached and its file still exists, no download is made; a cached entry
        // whose file has vanished falls through to a fresh download.
        if ((!overwrite)&&cacheMap.isCached(from)) {
          toPath = cacheMap.getFilePath(from);
          if (new File(toPath).exists()) {
            cacheMap.setStatus(from, CacheState.READY);
            broadcastAlreadyCached(from, toPath);
            lowerForeground();
            return true;
          }
        }
        // Without a network, or with a null map or empty URI, control reaches the end and false is
        // returned.
        if (NetworkState.isAvailable()) {
          cacheMap.setStatus(from, CacheState.QUEUED);
          // Create the target directory just in case
          new File(cacheMap.getDirectory()).mkdirs();

          // Where to download the file to
          toPath = cacheMap.createFilePath(from);
          // The new path is stored in the entry before the downloader starts, so TO_PATH below and
          // later lookups agree.
          cacheMap.setFilePath(from, toPath);

          // Start download service, sending the source and the destination.
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra(
            "syvito.somaligabay.extra.FROM_URI", from
          );
          intent.putExtra(
            "syvito.somaligabay.extra.TO_PATH",
            cacheMap.getFilePath(from)
          );

          intent.putExtra(
            "syvito.somaligabay.extra.ACCEPT_HEADER", "audio/*"
          );

          intent.putExtra(
            "syvito.somaligabay.extra.AUTOPLAY",
            autoplay
          );


          // Tags the request with the cache file current when it started; FileDownloaderReceiver
          // compares this tag with the then-current name to decide whether to update this map or
          // hand the result to AudioCacheUpdater.
          intent.putExtra(
            "syvito.somaligabay.extra.AUDIO_CACHE_FILENAME",
            currentFilename
          );

          intent.putExtra(
            "syvito.somaligabay.extra.TIMESTAMP",
            System.currentTimeMillis()
          );

          if (autoplay_intent != null) {
            intent.putExtra(
              "syvito.somaligabay.extra.AUTOPLAY_INTENT",
              autoplay_intent
            );
          }

          // we've checked for this
          intent.putExtra(
            "syvito.somaligabay.extra.OVERWRITE", false
          );

          // The list names text/html as a type the downloader should not accept for this request.
          ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra(
            "syvito.somaligabay.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes
          );

          startService(intent);
          // The foreground count stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast, or
          // an updater result for a pending URI, lowers it.
          addPending(from);
          return true;
        }
      }
      lowerForeground();
      return false;
  }

  /**
   * Cancels an ongoing download
   * @param from
   */
  public final void cancelDownload(String from) {
      // Only a QUEUED or DOWNLOADING entry is cancelled; its state changes only when the
      // downloader answers with CANCELLED, which also lowers the foreground count.
      if (
        (cacheMap!=null)&&
          (from!=null)&&(from.length()>0)
      ) {
        CacheState status = cacheMap.getStatus(from);

        if (
          (status==CacheState.QUEUED) ||
            (status==CacheState.DOWNLOADING)
        ) {
          // Ask the download service to cancel this URI.
          Intent intent = new Intent(
            "syvito.somaligabay.FileDownloader.action.CANCEL",
            null, getApplicationContext(), FileDownloader.class
          );
          intent.putExtra(
            "syvito.somaligabay.extra.FROM_URI", from
          );

          intent.putExtra(
            "syvito.somaligabay.extra.TIMESTAMP",
            System.currentTimeMillis()
          );
          intent.putExtra(
            "syvito.somaligabay.extra.AUDIO_CACHE_FILENAME",
            currentFilename
          );

          startService(intent);
        }
      }
  }

  /**
   * Deletes the cached file of a URI and resets its entry.
   * A DELETED or ERROR broadcast reports the outcome of the deletion.
   * @param from
   * @return whether the request was accepted
   */
  public final boolean deleteFile(final String from) {
      // Refuses a null map, an empty URI, an entry that is not cached, and any request while
      // NetworkState reports no network.
      boolean valid =
        cacheMap!=null&&
          (from!=null)&&(from.length()>0) &&
          NetworkState.isAvailable() &&
          (cacheMap.isCached(from));

      if (!valid) return false;

      final String path = cacheMap.getFilePath(from);

      // An entry without a path is accepted but left unchanged.
      if ((path!=null)&&(path.length()>0)) {
        if (new File(path).exists()) {
          // Deletion runs in a FileDeleteTask; the callback clears retain, resets the entry to
          // READY and broadcasts DELETED, or broadcasts ERROR with the path when deleting failed.
          new FileDeleteTask(
            success -> {
              if (success) {
                // Remove metadata
                cacheMap.setRetain(from, false);

                cacheMap.setStatus(from, CacheState.READY);

                broadcastDeleted(from,path);

              } else {
                broadcastErrorFor(
                  from,
                  getString(R.string.unable_to_delete_file, path)
                );
              }

          }).execute(path);
        } else {
          // The file is already gone, so the entry is reset at once and no broadcast is sent.
          cacheMap.setRetain(
            from, false
          );
          cacheMap.setStatus(
            from, CacheState.READY
          );
        }

      }
      return true;
  }

  /**
   * This and the accessors below forward to the current map, falling back to "",
   * CacheItem.empty(), false or no action when there is none, as after onDestroy.
   */
  public final String getCurrentPath() {
    return (cacheMap != null) ? cacheMap.getDirectory() : "";
  }

  public final CacheItem getItem(String from) {
    return (cacheMap != null) ? cacheMap.getItem(from) : CacheItem.empty();
  }

  public final boolean hasEntry(String from) {
    return (cacheMap != null) ? cacheMap.hasEntry(from) : false;
  }

  public final boolean isCached(String from) {
    return (cacheMap != null) ? cacheMap.isCached(from) : false;
  }

  public final void setRetain(String from, boolean retain) {
    if (cacheMap != null) {
      cacheMap.setRetain(from, retain);
    }
  }

  /**
   * Forwards to the map's setProgress.
   */
  public final void setProgress2(String from, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(from, progress);
    }
  }

  public final void setStatus(String from, CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatus(from, state);
    }
  }

  public final void setProgressStatus(String from, int progress, CacheState state) {
    if (cacheMap != null) {
      cacheMap.setProgressStatus(from, progress, state);
    }
  }

  public final String getFilePath(String from) {
    return ((cacheMap != null) ? cacheMap.getFilePath(from) : "");
  }

public final String getFileName(String from) {
    return ((cacheMap != null) ? cacheMap.getFileName(from) : "");
  }

  /**
   * Unregisters the receivers, clears the in-flight names, saves a dirty map, then detaches the
   * map's listeners and drops it.
   */
  @Override
  public void onDestroy() {
      if (downloaderReceiver!=null) {
        localBroadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
      }

      if (saverReceiver!=null) {
        localBroadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFilename = "";
      }

      if (loaderReceiver!=null) {
        localBroadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFilename = "";
      }

      if (updaterReceiver!=null) {
        localBroadcastManager.unregisterReceiver(
          updaterReceiver
        );
        updaterReceiver = null;

      }

      // Must run before cacheMap is cleared, since startSaver needs the map; the saver then runs
      // as its own service.
      saveIfModified();

      if (cacheMap!=null) {
        // The map can stay reachable through the static registry, so its listeners are removed to
        // stop it calling into this destroyed instance.
        cacheMap.statusListener = null;
        cacheMap.deleteListener = null;
      }
      cacheMap = null;

      super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
      super.onLowMemory();
  }

  @Override
  public IBinder onBind(Intent intent) {
      // Hands bound clients a ServiceBinder built around this instance.
      return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
      return true;  // ensures onRebind will be called on each bind()
  }

  /**
   * Sent both for downloads of the current file and for those recorded through AudioCacheUpdater.
   */
  final void broadcastDownloaded(String from, String toPath) {
      // broadcast AudioCache.broadcast.DOWNLOADED
      Intent intent = new Intent();
      intent.setAction("syvito.somaligabay.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("syvito.somaligabay.extra.FROM_URI", from);
      intent.putExtra("syvito.somaligabay.extra.TO_PATH", toPath);
      localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent when downloadFile finds the file already on disk and starts no download.
   */
  private void broadcastAlreadyCached(String from, String toPath) {

      Intent intent = new Intent();
      intent.setAction("syvito.somaligabay.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("syvito.somaligabay.extra.FROM_URI", from);
      intent.putExtra("syvito.somaligabay.extra.TO_PATH", toPath);
      localBroadcastManager.sendBroadcast(intent);

  }

  final void broadcastLoaded(String filename) {

      Intent intent = new Intent();
      intent.setAction(
        "syvito.somaligabay.AudioCache.broadcast.LOADED"
      );
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("syvito.somaligabay.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sent for cancelled saves and loads, carrying the file name.
   */
  final void broadcastCancelled(String filename) {

      Intent intent = new Intent();
      intent.setAction("syvito.somaligabay.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("syvito.somaligabay.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String from, String path) {

      Intent intent = new Intent();
      intent.setAction("syvito.somaligabay.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("syvito.somaligabay.extra.FROM_URI", from);
      intent.putExtra("syvito.somaligabay.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * The FILE extra is empty, so receivers cannot tell which item failed.
   */
  final void broadcastError() {
      // broadcast
      Intent intent = new Intent();
      intent.setAction("syvito.somaligabay.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // empty for now
      intent.putExtra("syvito.somaligabay.extra.FILE", "");
      localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Here FILE carries the item URI and ERROR_MESSAGE carries the text.
   */
  final void broadcastErrorFor(String from, String message) {
      // broadcast
      Intent intent = new Intent();
      intent.setAction("syvito.somaligabay.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("syvito.somaligabay.extra.ERROR_MESSAGE", message);
      intent.putExtra("syvito.somaligabay.extra.FILE", from);

      localBroadcastManager.sendBroadcast(intent);
  }


  /**
   * Stores a true flag under "notfound_" + filename, and apply writes it asynchronously; empty or
   * null names are ignored.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename==null)||(filename.length()==0)) return;
    SharedPreferences.Editor editor = null;
    SharedPreferences savedValues = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (savedValues!=null) {
      editor = savedValues.edit();
      if (editor!=null) {
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
      }
    }
  }

  /**
   * False for an empty or null name, or when no flag was stored.
   */
  private static boolean isNotFound(Context context, String filename){
    boolean result = false;
    if ((filename==null)||(filename.length()==0)) return result;
    SharedPreferences savedValues = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (savedValues!=null) {
      result = savedValues.getBoolean("notfound_" + filename, false);
    }
    return result;
  }

  /**
   * The five downloader actions are checked in separate if statements, but a broadcast has one
   * action, so at most one branch runs. A broadcast counts for this map when it is tagged with the
   * current filename or when the map already has an entry for its URI.
   */
  public class FileDownloaderReceiver
  extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(
      Context context,
      Intent intent
    ) {
      String action = intent.getAction();
      // Reads the cache filename tag if the broadcast carries one; without it isCurrentFilename is
      // false.
      String currentFilenameExtra = intent.getStringExtra("syvito.somaligabay.extra.AUDIO_CACHE_FILENAME");

      // whether the broadcast belongs to the current cache file
      final boolean isCurrentFilename = ((currentFilenameExtra!=null) && (currentFilenameExtra.equals(currentFilename)));


    if (
        "syvito.somaligabay.FileDownloader.broadcast.DOWNLOADING".equals(action)
      ) {
        // We really started downloading, we've already been queued
        String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );
        if (
          (from!=null)&&
            (from.length()>0)&&
            ((isCurrentFilename) || cacheMap.hasEntry(from))
        ) {
          String toPath = intent.getStringExtra(
            "syvito.somaligabay.extra.TO_PATH"
          );

            cacheMap.setStatus(
              from, CacheState.DOWNLOADING
            );

          // The URI is recorded as pending here too, so the finishing branches lower the
          // foreground count for it.
          addPending(from);

          // broadcast AudioCache.broadcast.DOWNLOADING
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("syvito.somaligabay.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("syvito.somaligabay.extra.FROM_URI", from);
          downloadingIntent.putExtra("syvito.somaligabay.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      if (
        "syvito.somaligabay.FileDownloader.broadcast.DOWNLOADED".equals(action)
      ) {

        final String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );
        if (
          (from!=null)&&
            (from.length()>0)
        ) {
        if (
          (isCurrentFilename) || cacheMap.hasEntry(from)
        ) {
          final String toPath = intent.getStringExtra(
            "syvito.somaligabay.extra.TO_PATH"
          );
            cacheMap.setRetain(from, true);

            cacheMap.setStatus(
              from,
              CacheState.DOWNLOADED
            );

          // With AUTOPLAY, the PendingIntent passed with the request is fired; a cancelled
          // PendingIntent is ignored.
          if (intent.getBooleanExtra(
            "syvito.somaligabay.extra.AUTOPLAY",
            false
          )) {
            android.app.PendingIntent autoplayIntent;
            autoplayIntent = intent.getParcelableExtra(
              "syvito.somaligabay.extra.AUTOPLAY_INTENT"
            );
            if (autoplayIntent!=null) {
              try {
                autoplayIntent.send();
              } catch (android.app.PendingIntent.CanceledException ex) {
              }
            }
          }

          // Evaluated before the URI leaves the pending set, since isPending would be false
          // afterwards.
          final boolean done = (isCurrentFilename || isPending(from));
          if (pendingUrls!=null) {
            pendingUrls.remove(from);
            if (pendingUrls.isEmpty()) {
              pendingUrls = null;
            }
          }
          broadcastDownloaded(from, toPath);

          // Lowers the foreground count only for downloads of the current file or ones pending
          // here.
          if (done) {
            lowerForeground();
          }
        }


      // For any download tagged with another cache file, whether or not an entry matched above,
      // asks AudioCacheUpdater to record the path in that file's metadata, copying all extras and
      // adding KEY and PATH.
      if (!isCurrentFilename) {
        // The download belongs to another cache file;
        // let the updater record it in that file's metadata.
        String toPath = intent.getStringExtra(
          "syvito.somaligabay.extra.TO_PATH"
        );

        if (
          (currentFilenameExtra!=null) &&
            (currentFilenameExtra.length()>0) &&
            (toPath!=null) &&
            (toPath.length()>0)
        ) {
          // Update metadata
          Intent i = new Intent(
            "syvito.somaligabay.AudioCacheUpdater.action.SET_DOWNLOADED",
            null, getApplicationContext(),
            AudioCacheUpdater.class
          );
          if (intent!=null) {
            i.putExtras( intent.getExtras() );
          }

          // Set the filename so that the updater that
          // handles this extra updates metadata appropriately.
          i.putExtra(
            "syvito.somaligabay.extra.AUDIO_CACHE_FILENAME",
            currentFilenameExtra
          );
          // Then the key and value will update properly
          i.putExtra(
            "syvito.somaligabay.extra.KEY", from
          );
          i.putExtra(
            "syvito.somaligabay.extra.PATH", toPath
          );
          // Started as a foreground service, so on API 26 and up the updater must call
          // startForeground soon; its SAVED, CANCELLED and ERROR broadcasts are handled by
          // AudioCacheUpdaterReceiver.
          ContextCompat.startForegroundService(
            AudioCacheService.this, i
          );
        }
      }
        }
    }
      if (
        "syvito.somaligabay.FileDownloader.broadcast.PROGRESS".equals(action)
      ) {
        String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );
        if (
          (from != null) &&
            (from.length() > 0) &&
            ((isCurrentFilename) || cacheMap.hasEntry(from))
        ) {

          // Missing byte counts default to 0.
          long progressBytes = intent.getLongExtra(
            "syvito.somaligabay.extra.PROGRESS_BYTES", 0
          );
          long totalBytes = intent.getLongExtra(
            "syvito.somaligabay.extra.TOTAL_BYTES", 0
          );

          // extract the filename from the toPath
          String toPath = intent.getStringExtra(
            "syvito.somaligabay.extra.TO_PATH"
          );
          // Takes the text after the last '/' or, if there is none, after the last '\';
          // "/a/b/song.mp3" gives "song.mp3", and a path with no separator is used whole.
          String fileName = "";
          if (toPath != null) {
            int lastSlash = toPath.lastIndexOf('/');
            if (lastSlash < 0) {  // not found
                lastSlash = toPath.lastIndexOf('\\');
            }
            if (lastSlash >= 0) {
              fileName = toPath.substring(lastSlash + 1);
            } else {
              fileName = toPath;
            }
          }

          // Byte counts are cast to int for the bar; notifying under the foreground id replaces
          // the shared notification in place.
          android.app.Notification notification =
            getNotificationBuilder()
              .setContentText(fileName)
              .setProgress(
                (int)totalBytes, (int)progressBytes,
                false // indeterminate
              )
              .build();

          // Issue the notification.
          notificationManager.notify(
            R.id.audio_download_notification,
            notification
          );
        }
      }
      if (
        "syvito.somaligabay.FileDownloader.broadcast.CANCELLED".equals(action)
      ) {
        String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );
        if (
          (from!=null)&&
            (from.length()>0)&&
            ((isCurrentFilename) || cacheMap.hasEntry(from))
        ) {
            cacheMap.setStatus(
              from, CacheState.CANCELLED
            );

          // As for DOWNLOADED, the pending entry is removed and the foreground lowered only for
          // current-file or pending downloads.
          if (isCurrentFilename || isPending(from)) {
            if (pendingUrls!=null) {
              pendingUrls.remove(from);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            lowerForeground();
          }
        }
      }
      if (
        "syvito.somaligabay.FileDownloader.broadcast.ERROR".equals(action)
      ) {

        String from = intent.getStringExtra(
          "syvito.somaligabay.extra.FROM_URI"
        );
        if (
          (from!=null)&&
            (from.length()>0)&&
            ((isCurrentFilename) || cacheMap.hasEntry(from))
        ) {
            cacheMap.setStatus(
              from, CacheState.ERROR
            );
          // A non-empty message from the downloader is re-broadcast in the FILE extra of an ERROR;
          // otherwise the generic broadcastError with an empty FILE is sent.
          String error_msg = intent.getStringExtra(
            "syvito.somaligabay.extra.ERROR_MESSAGE"
          );
          if ((error_msg!=null) && (error_msg.length()>0)) {
            Intent inte = new Intent();
            inte.setAction("syvito.somaligabay.AudioCache.broadcast.ERROR");
            inte.addCategory(Intent.CATEGORY_DEFAULT);
            inte.putExtra("syvito.somaligabay.extra.FILE", error_msg);
            localBroadcastManager.sendBroadcast(inte);
          } else {
            broadcastError();
          }
          if (isCurrentFilename || isPending(from)) {
            if (pendingUrls!=null) {
              pendingUrls.remove(from);
              if (pendingUrls.isEmpty()) pendingUrls = null;
            }
            lowerForeground();
          }
        }
      }
    }
  }
  /**
   * Reacts only to broadcasts for the name in savingFilename, so results of other saves are
   * ignored. Every handled outcome clears savingFilename and then starts any load that was
   * deferred in pendingLoadFilename.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(
      Context context,
      Intent intent
    ) {
      String action = intent.getAction();
      if (
        "syvito.somaligabay.AudioCacheSaver.broadcast.SAVED".equals(action)
      ) {
        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );
        if (
          (filename!=null)&&
            (filename.equals(savingFilename))
        ) {
          // Marks the map clean: with a change at 5000 ms and this save at 6000 ms, isDirty stays
          // false until the next change.
          lastSaveMillis = System.currentTimeMillis();

          Intent inte = new Intent();
          inte.setAction("syvito.somaligabay.AudioCache.broadcast.SAVED");
          inte.addCategory(Intent.CATEGORY_DEFAULT);
          inte.putExtra("syvito.somaligabay.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(inte);

          // Clearing the name lets the next startSaver for the same file proceed.
          savingFilename = "";
          if ((pendingLoadFilename!=null)&&(pendingLoadFilename.length()>0)) {
            startLoader(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
      else if ("syvito.somaligabay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("syvito.somaligabay.extra.FILENAME");
        if (
          filename != null &&
          filename.equals(savingFilename)
        ) {
          broadcastCancelled(filename);
          savingFilename = "";
          if ((pendingLoadFilename!=null)&&(pendingLoadFilename.length()>0)) {
            startLoader(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
      else if ("syvito.somaligabay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );
        if (
          (filename!=null)&&
            (filename.equals(savingFilename))
        ) {
          broadcastError();
          savingFilename = "";
          if ((pendingLoadFilename!=null)&&(pendingLoadFilename.length()>0)) {
            startLoader(pendingLoadFilename);
            pendingLoadFilename = "";
          }
        }
      }
    } // end onReceive
  }

  /**
   * LOADED either completes a merge request or adopts the loaded map for the current file.
   * CANCELLED, and FILE_NOT_FOUND or ERROR for ordinary loads, act only when the name matches
   * loadingFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(
      Context context,
      Intent intent
    ) {
      String action = intent.getAction();

      if (
        "syvito.somaligabay.AudioCacheLoader.broadcast.LOADED".equals(action)
      ) {
        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );

        // The merge path applies only to a file other than the current one whose map is in the
        // registry; otherwise nothing changes and no LOADED is re-broadcast.
        if (
          intent.getBooleanExtra(
          "syvito.somaligabay.extra.MERGE_AND_DELETE",
          false
        )) {

        boolean success = false;
        if (
          filename!=null && filename.length()>0 &&
          !filename.equals(currentFilename)
        ) {
          // This local shadows the field, while AudioCacheService.this.cacheMap still means the
          // current map.
          AudioCacheMap cacheMap = getMap(filename);
          if (cacheMap!=null) {
            // merge the current map into the loaded one and make it current
            if (cacheMap!=null) {
              cacheMap.deleteListener = mapDeleteListener;
              cacheMap.statusListener = cacheStatusListener;
              if ((cacheMap!=AudioCacheService.this.cacheMap)&&(AudioCacheService.this.cacheMap!=null)) {
                // The current map's entries are folded into the loaded one, which then becomes
                // current.
                cacheMap.merge(AudioCacheService.this.cacheMap);
              }
              AudioCacheService.this.cacheMap = cacheMap;
              // The merged map is registered under the current filename, so that name now refers
              // to it; the loaded file's own entry is removed below.
              putMap(currentFilename, AudioCacheService.this.cacheMap);
            }
            // delete the merged file and remember that it is gone
            File file = getFileStreamPath(filename);
              final String path = file.getAbsolutePath();
            // getFileStreamPath resolved the name in the app's private files directory; the result
            // of the deletion is ignored.
            if (file.exists()) {
              new FileDeleteTask(
                  success2 -> {

              }).execute(path);
            }
            // Flags the merged file so mergeAndDelete skips it from now on, then drops its
            // registry entry.
            markNotFound(AudioCacheService.this, filename);
            if (cacheMaps!=null) {
              cacheMaps.remove(filename);
            }
            success = true;
          }
        }
        if (success) {
          // Counts as a change, so the merged map is saved under the current name the next time a
          // dirty map is saved.
          lastChangeMillis = System.currentTimeMillis();
          broadcastLoaded(filename);
        }
      } else
      if (
        filename != null &&
        filename.length() > 0 &&
        filename.equals(currentFilename)
      ) {

        // A LOADED for a file that is no longer current is ignored. With retain true, switchTo
        // takes the registry map for the name and, when it differs from the current map, merges
        // the current entries into it.
        switchTo(filename, true);

          // remove pending request for the loaded filename
          if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
          }

        lastChangeMillis = System.currentTimeMillis();
        broadcastLoaded(filename);
        loadingFilename = "";
      }

      } // end LOADED
      else if ("syvito.somaligabay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("syvito.somaligabay.extra.FILENAME");
        // Only the load recorded in loadingFilename is reported as cancelled.
        if (
          filename != null &&
          filename.equals(loadingFilename)
        ) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if ("syvito.somaligabay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );
        final boolean merge_and_delete = intent.getBooleanExtra(
          "syvito.somaligabay.extra.MERGE_AND_DELETE",
          false
        );
        // A merge target that does not exist is flagged so mergeAndDelete will not ask for it
        // again; a missing file for the tracked load is reported as a plain ERROR.
        if (merge_and_delete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (
          (filename!=null)&&
            (filename.equals(loadingFilename))
        ) {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if ("syvito.somaligabay.AudioCacheLoader.broadcast.ERROR".equals(action)) {

        String filename = intent.getStringExtra(
          "syvito.somaligabay.extra.FILENAME"
        );
        final boolean merge_and_delete = intent.getBooleanExtra(
          "syvito.somaligabay.extra.MERGE_AND_DELETE",
          false
        );
        // A merge whose file fails to load is dropped without a broadcast.
        if (merge_and_delete) {
          // skip merging if can't load necessary file for it
        } else if (
          (filename!=null)&&
            (filename.equals(loadingFilename))
        ) {
          broadcastError();
          loadingFilename = "";
        }
      }
    } // end onReceive
  }

  /**
   * Handles the outcomes of SET_DOWNLOADED requests sent for downloads belonging to another cache
   * file, keyed by the KEY extra.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(
      Context context,
      Intent intent
    ) {
      String action = intent.getAction();
      if (
        "syvito.somaligabay.AudioCacheUpdater.broadcast.SAVED".equals(action)
      ) {
        final String from = intent.getStringExtra(
          "syvito.somaligabay.extra.KEY"
        );
        if (
          (from!=null)&&
            (from.length()>0)
        ) {
          final String toPath = intent.getStringExtra(
            "syvito.somaligabay.extra.PATH"
          );

          // Same autoplay handling as for a DOWNLOADED of the current file.
          if (intent.getBooleanExtra(
            "syvito.somaligabay.extra.AUTOPLAY",
            false
          )) {
            android.app.PendingIntent autoplayIntent;
            autoplayIntent = intent.getParcelableExtra(
              "syvito.somaligabay.extra.AUTOPLAY_INTENT"
            );
            if (autoplayIntent!=null) {
              try {
                autoplayIntent.send();
                // on exception we just give up
              } catch (android.app.PendingIntent.CanceledException ex) {
              }
            }
          }

          // DOWNLOADED is broadcast in both cases; only a pending URI also leaves the pending set
          // and lowers the foreground count.
          final boolean done = isPending(from);
          if (done) { // a download of ours: finish it
            if (pendingUrls!=null) {
              pendingUrls.remove(from);
              if (pendingUrls.isEmpty()) {
                pendingUrls = null;
              }
            }
            broadcastDownloaded(from,toPath);
            lowerForeground();

          } else {
            broadcastDownloaded(from,toPath);
          }
        }
      }
      else if (
        "syvito.somaligabay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
      ) {
        final String from = intent.getStringExtra(
          "syvito.somaligabay.extra.KEY"
        );
        // CANCELLED and ERROR act only on pending URIs and send no broadcast; they release the
        // pending entry and the foreground hold.
        if (
          (from!=null)&&
            (from.length()>0)&&
            isPending(from)
        ) {
          if (pendingUrls!=null) {
            pendingUrls.remove(from);
            if (pendingUrls.isEmpty()) pendingUrls=null;
          }

          lowerForeground();
        }
      }
      else if (
        "syvito.somaligabay.AudioCacheUpdater.broadcast.ERROR".equals(action)
      ) {
        final String from = intent.getStringExtra(
          "syvito.somaligabay.extra.KEY"
        );
        if (
          (from!=null)&&
            (from.length()>0)&&
            isPending(from)
        ) {
          if (pendingUrls!=null) {
            pendingUrls.remove(from);
            if(pendingUrls.isEmpty()) pendingUrls = null;
          }
          lowerForeground();

        }
      }
    } // end onReceive
  }
}
