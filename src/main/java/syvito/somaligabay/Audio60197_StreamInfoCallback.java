/*
 * Connects a StreamInfoTask to Audio60197 for one AudioItem: a ShoutcastInfo result goes to
 * showTrackInfo with the captured item, and failure codes -3 and -1 store the returned text in
 * lastBadHtml, while any other code leaves it unchanged.
 */
package syvito.somaligabay;

final class Audio60197_StreamInfoCallback implements StreamInfoTask.ResultCallback {

    final Audio60197 outer;
    final AudioItem item;

    Audio60197_StreamInfoCallback(final Audio60197 audio60197, final AudioItem audioitem) {
        outer = audio60197;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Show the track information dialog
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String file, int reason) {
        // Keep the returned text for these error codes
        if (reason == -3
                || reason == -1) {
            outer.lastBadHtml = file;
        }
    }
}
