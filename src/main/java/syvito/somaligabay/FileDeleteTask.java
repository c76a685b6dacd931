/*
 * Deletes each given path on AsyncTask's background thread, folds the outcomes into one flag, and
 * passes it to the optional callback on the main thread.
 */
package syvito.somaligabay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone
 * (a file that was already missing counts as deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onComplete(boolean success);
  }

  private final Callback callback;

  public FileDeleteTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // delete() also returns false for a missing file, so exists() decides; only a file still
      // present is a failure, and the loop goes on past it.
      if (!file.delete() && file.exists()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (callback != null) {
      callback.onComplete(result);
    }
  }
}
