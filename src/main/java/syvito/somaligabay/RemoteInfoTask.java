/*
 * Runs MediaMetadataRetriever on a background thread for one URI and turns the tags into a
 * TrackInfo. It then hands that TrackInfo, or null on failure, to the listener on the UI thread.
 */
package syvito.somaligabay;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by an http(s) URL, a file:// URL or a local path.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // The header-map overload is the one that accepts a network URL. No extra request
                // headers are sent.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(uri.substring("file://".length()));
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // The retriever cannot read this file or URL
            return null;
        } finally {
            try {
                // Runs on every path, success or failure. An exception from release itself is
                // swallowed so it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
