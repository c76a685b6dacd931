/*
 * Runs on the IntentService worker thread: onHandleIntent reads one saved cache map, hands it to
 * AudioCacheService and answers with a local broadcast. The reply carries the same FILENAME and
 * MERGE_AND_DELETE extras it received, so a receiver can match the reply to its request. onCreate
 * must set the storage directory and the broadcast manager before any intent is handled.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME, puts the map with AudioCacheService.putMap and reports
 * LOADED, FILE_NOT_FOUND or ERROR by local broadcast, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // AudioCacheMap.init records the external cache directory before any map is read, so relative
    // file names in the loaded map resolve there.
    AudioCacheMap.init(this);
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("syvito.somaligabay.extra.FILENAME");
    boolean mergeAndDelete = intent.getBooleanExtra(
      "syvito.somaligabay.extra.MERGE_AND_DELETE", false
    );

    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra("syvito.somaligabay.extra.FILENAME", filename);
    result.putExtra("syvito.somaligabay.extra.MERGE_AND_DELETE", mergeAndDelete);
    try {
      // A null or empty name takes the ERROR path with an invalid-parameters message, not
      // FILE_NOT_FOUND.
      if ((filename == null) || (filename.length() == 0)) {
        throw new IOException(getString(R.string.error_invalid_parameters));
      }
      AudioCacheMap map = readFile(this, filename);
      AudioCacheService.putMap(filename, map);
      result.setAction("syvito.somaligabay.AudioCacheLoader.broadcast.LOADED");
    } catch (FileNotFoundException e) {
      result.setAction("syvito.somaligabay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
    } catch (IOException e) {
      e.printStackTrace();
      result.setAction("syvito.somaligabay.AudioCacheLoader.broadcast.ERROR");
      result.putExtra("syvito.somaligabay.extra.ERROR_MESSAGE", e.getMessage());
    }
    // Each of the three outcomes caught above ends here with a single broadcast.
    broadcastManager.sendBroadcast(result);
  }

  /**
   * Reads the private file filename through an AtomicFile.
   * @throws FileNotFoundException when neither the file nor its backup exists
   */
  static AudioCacheMap readFile(Context context, String filename) throws IOException {
    File path = context.getFileStreamPath(filename);
    // AtomicFile.openRead restores the .bak copy when one exists, so either file is enough for the
    // read to go ahead.
    if (!path.exists() && !new File(path.getPath() + ".bak").exists()) {
      throw new FileNotFoundException(path.getPath());
    }
    DataInputStream in = new DataInputStream(new BufferedInputStream(
      new AtomicFile(path).openRead()
    ));
    try {
      // The map is capped at AudioCacheService.getMaxSize(); readFrom drops the eldest entries
      // beyond it.
      return AudioCacheMap.readFrom(in, AudioCacheService.getMaxSize());
    } finally {
      // Closing the outer stream also closes the AtomicFile stream, and this happens even when
      // reading throws.
      in.close();
    }
  }
}
