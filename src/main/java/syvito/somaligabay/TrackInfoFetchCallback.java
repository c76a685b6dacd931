/*
 * StreamInfoTask callback that passes a ShoutcastInfo result with the stored item to
 * showTrackInfo; for error codes -3 or -1 it stores the message in lastBadHtml, and it ignores
 * other codes.
 */
package syvito.somaligabay;

final class TrackInfoFetchCallback implements StreamInfoTask.ResultCallback {
    final Audio48809 outer;
    final AudioItem item;
    TrackInfoFetchCallback(Audio48809 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1)) {
            outer.lastBadHtml = message;
        }
    }
}
