/*
 * Sends a stream-info result for one AudioItem to the activity's onTrackInfoLoaded; on error it
 * only stores the HTML when the code is -3 or -1, and otherwise does nothing.
 */
package syvito.somaligabay;

final class TrackShoutcastCallback implements StreamInfoTask.ResultCallback {
    final Audio537498 activity;
    final AudioItem item;

    TrackShoutcastCallback(Audio537498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        activity.onTrackInfoLoaded(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Keep the response body for these error codes.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = html;
        }
    }
}
