/*
 * Routes the outcome of a stream-info request back to the outer Audio537481. A result goes to
 * showTrackInfoDialog with the item captured here, and some error codes keep the returned text.
 */
package syvito.somaligabay;

final class Audio537481_StreamInfoCallback implements StreamInfoTask.ResultCallback {
    final Audio537481 outer;
    final AudioItem item;

    Audio537481_StreamInfoCallback(Audio537481 audio537481, AudioItem audioItem) {
        outer = audio537481;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The stored item is paired with the result, so both refer to the same request.
        outer.showTrackInfoDialog(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml. All other errors are
        // ignored.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }

}
