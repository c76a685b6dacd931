/*
 * Hands the outcome of a stream-info request back to the outer Audio59104. A result goes to
 * showTrackInfo with the item captured at construction, and selected errors record their text.
 */
package syvito.somaligabay;

final class Audio59104_StreamInfoCallback implements StreamInfoTask.ResultCallback {
    final Audio59104 outer;
    final AudioItem item;

    Audio59104_StreamInfoCallback(Audio59104 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The captured item travels with the result, so both belong to the same request.
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorText, int status) {
        // Only statuses -3 and -1 store the error text on the outer object. Other error statuses
        // are ignored.
        if (status == -3 || status == -1) {
            this.outer.lastErrorText = errorText;
        }
    }
}
