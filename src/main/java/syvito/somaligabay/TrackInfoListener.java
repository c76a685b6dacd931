package syvito.somaligabay;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read from an audio file. It is called
 * once, on the UI thread, unless the task was cancelled.
 */
public interface TrackInfoListener {

    /**
     * @param info the tags read, or null when nothing could be read
     */
    void onTrackInfo(TrackInfo info);
}
