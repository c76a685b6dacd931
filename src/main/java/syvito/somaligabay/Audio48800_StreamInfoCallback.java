/*
 * Routes the outcome of a stream info request back to Audio48800 for one AudioItem. A result goes
 * to onTrackInfoLoaded with that item, and an error may leave its message in lastBadHtml.
 */
package syvito.somaligabay;

final class Audio48800_StreamInfoCallback implements StreamInfoTask.ResultCallback {

    final Audio48800 owner;
    final AudioItem item;

    Audio48800_StreamInfoCallback(Audio48800 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcast) {
        owner.onTrackInfoLoaded(item, shoutcast);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these two codes keep the message in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {

            owner.lastBadHtml = message;
        }
    }
}
