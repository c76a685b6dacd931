/*
 * Bridges a StreamInfoTask back to Audio60194 for one AudioItem: a result goes to loadTrackInfo
 * with the captured item, and a failure may leave its message in lastBadHtml.
 */
package syvito.somaligabay;

final class Audio60194_StreamInfoCallback implements StreamInfoTask.ResultCallback {

    @Override
    public final void onResult(ShoutcastInfo track) {
        // The captured item is passed along so the result stays tied to the entry that started the
        // task.
        activity.loadTrackInfo(item, track);
    }

    @Override
    public final void onError(String message, int failureType) {
        // The message is kept as lastBadHtml only for failure types -3 and -1; other errors are
        // dropped.
        if (failureType == -3 || failureType == -1) {
            activity.lastBadHtml = message;
        }
    }

    final Audio60194 activity;
    final AudioItem item;

    Audio60194_StreamInfoCallback(Audio60194 audio60194, AudioItem audioItem) {
        activity = audio60194;
        item = audioItem;
    }
}
