/*
 * Persists an AudioCacheMap held in AudioCacheService's memory to its private file, one request at
 * a time on the IntentService worker thread. onCreate must run AudioCacheMap.init before any
 * request is handled. onStartCommand puts the service in the foreground before each intent is
 * queued. onHandleIntent looks the map up by the FILENAME extra and hands it to writeFile, which
 * serializes it through an AtomicFile so that a failed write leaves the earlier file in place.
 * writeFile and buildNotification are static because AudioCacheUpdater uses them to write the same
 * file format and to show the same notification.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService put under FILENAME (see AudioCacheService.putMap)
 * to the private file of that name, and reports SAVED, CANCELLED or ERROR by local broadcast.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

  private static final String CHANNEL_ID = "audio_cache";

  private LocalBroadcastManager broadcastManager;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs once per service instance, before onHandleIntent can read or write any map.
    AudioCacheMap.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on every start command, before super queues the intent, so the service is already in
    // the foreground while the worker thread writes; reusing one id replaces the notification
    // instead of adding another.
    startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("syvito.somaligabay.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getMap(filename);

    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("syvito.somaligabay.extra.FILENAME", filename);
    // EMPTY is a shared instance and is compared by identity, so an empty map built some other way
    // would still be written.
    if ((map == null) || (map == AudioCacheMap.EMPTY)) {
      // the map is gone, e.g. merged into another one
      result.setAction("syvito.somaligabay.AudioCacheSaver.broadcast.CANCELLED");
    } else {
      try {
        writeFile(this, filename, map);
        result.setAction("syvito.somaligabay.AudioCacheSaver.broadcast.SAVED");
      } catch (IOException e) {
        e.printStackTrace();
        // getMessage may be null, in which case the ERROR broadcast carries a null ERROR_MESSAGE.
        result.setAction("syvito.somaligabay.AudioCacheSaver.broadcast.ERROR");
        result.putExtra("syvito.somaligabay.extra.ERROR_MESSAGE", e.getMessage());
      }
    }
    // Exactly one broadcast goes out per request, and it carries FILENAME so that a receiver can
    // match it to the save it asked for.
    broadcastManager.sendBroadcast(result);
  }

  /** Writes map to the private file filename through an AtomicFile. */
  static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
    AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
    FileOutputStream stream = file.startWrite();
    try {
      // The DataOutputStream is never closed; finishWrite or failWrite takes the underlying stream
      // back, so closing the wrapper first would break them.
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
      map.writeTo(out);
      // Without this flush, bytes still in the buffer would be lost when finishWrite commits the
      // file.
      out.flush();
      file.finishWrite(stream);
    } catch (IOException e) {
      // Discards the half-written new file so that the previous contents stay, then passes the
      // exception on to the caller.
      file.failWrite(stream);
      throw e;
    }
  }

  /**
   * The notification that the saver and the updater show while they run, on the "audio_cache"
   * channel (created here if AudioCacheService has not made it yet).
   */
  static Notification buildNotification(Context context) {
    String title = context.getString(R.string.audio_manager_notification_channel);
    // Notification channels exist only from Android O; on older versions the channel id passed to
    // the builder is simply not used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // An existing channel is left untouched, so the first of this class and AudioCacheService to
      // create it sets its name and importance.
      if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
        notificationManager.createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW
        ));
      }
    }
    // Ongoing and without a timestamp, so the user cannot swipe it away while a save or an update
    // runs.
    return new NotificationCompat.Builder(context, CHANNEL_ID)
      .setContentTitle(title)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setOngoing(true)
      .setShowWhen(false)
      .build();
  }
}
