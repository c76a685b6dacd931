package syvito.somaligabay;

import android.os.AsyncTask;

/**
 * Common type of the track information lookups (StreamInfoTask, AssetInfoTask, RemoteInfoTask),
 * so a screen can keep the running one in a single field and cancel it.
 *
 * Every subclass does its work in doInBackground and calls its listener once from onPostExecute,
 * on the UI thread. After cancel(true) the listener is not called.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
