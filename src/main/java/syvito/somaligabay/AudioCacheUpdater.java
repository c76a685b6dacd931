/*
 * Handles only the SET_DOWNLOADED action, one intent at a time on the IntentService worker thread.
 * The map for the named file is taken from AudioCacheService's memory, or else read with
 * AudioCacheLoader.readFile, or else started fresh. The key is then marked and the map is written
 * with AudioCacheSaver.writeFile. The service shares the saver's notification builder and channel
 * but uses its own notification id, so both can run at once.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import syvito.somaligabay.CacheItem.CacheState;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED in the cache map file
 * AUDIO_CACHE_FILENAME, which is not AudioCacheService's current one, and writes that file. The
 * SAVED, CANCELLED or ERROR broadcast carries all the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  private LocalBroadcastManager broadcastManager;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheMap.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Foreground before the intent is queued, as in AudioCacheSaver, so the update is not stopped
    // while it writes.
    startForeground(
      R.id.audio_cache_updater_notification,
      AudioCacheSaver.buildNotification(this)
    );
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped without sending a broadcast.
    if (!"syvito.somaligabay.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("syvito.somaligabay.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("syvito.somaligabay.extra.KEY");
    String path = intent.getStringExtra("syvito.somaligabay.extra.PATH");

    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request is copied, so the receiver gets KEY, PATH and
    // AUDIO_CACHE_FILENAME back without matching the requests itself.
    result.putExtras(intent);
    // A missing or empty file name or key cancels the request; PATH may be missing.
    if ((filename == null) || (filename.length() == 0) || (key == null) || (key.length() == 0)) {
      result.setAction("syvito.somaligabay.AudioCacheUpdater.broadcast.CANCELLED");
    } else {
      try {
        // The map in memory is updated too, or a later save of it would undo this.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if ((map == null) || (map == AudioCacheMap.EMPTY)) {
          try {
            // Only a missing file falls back to a new map below; any other read failure reaches
            // the IOException handler and is reported as ERROR.
            map = AudioCacheLoader.readFile(this, filename);
          } catch (FileNotFoundException e) {
            // A fresh map gets the cache service's maximum size, and the file is created by the
            // write below.
            map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
          }
        }
        // A missing or empty PATH keeps whatever path the map already records for the key.
        if ((path != null) && (path.length() > 0)) {
          map.setFilePath(key, path);
        }
        map.setRetain(key, true);
        map.setStatus(key, CacheState.DOWNLOADED);
        // The whole map is rewritten, not just this entry; when it came from getMap, the shared
        // in-memory map has already been changed by the calls above.
        AudioCacheSaver.writeFile(this, filename, map);
        result.setAction("syvito.somaligabay.AudioCacheUpdater.broadcast.SAVED");
      } catch (IOException e) {
        e.printStackTrace();
        result.setAction("syvito.somaligabay.AudioCacheUpdater.broadcast.ERROR");
        result.putExtra("syvito.somaligabay.extra.ERROR_MESSAGE", e.getMessage());
      }
    }
    broadcastManager.sendBroadcast(result);
  }
}
