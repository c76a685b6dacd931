/*
 * Carries the outcome of a stream-info request for one item back to the outer Audio54041. A result
 * goes on to fetchTrackInfo with the item captured at construction, and an error can only ever
 * update lastHtmlResponse.
 */
package syvito.somaligabay;

final class Audio54041_StreamInfoCallback
implements StreamInfoTask.ResultCallback {
    final Audio54041 outer;
    /**
     * The item the request was made for, handed back unchanged with the result.
     */
    final AudioItem audioItem;

    Audio54041_StreamInfoCallback(Audio54041 outer, AudioItem audioitem) {
        this.outer = outer;
        this.audioItem = audioitem;
    }

    /**
     * Passes the stream info on with the same item.
     */
    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this.outer.fetchTrackInfo(this.audioItem, shoutcastinfo);
    }

    /**
     * Only results -3 and -1 keep the response. Other codes leave the previous lastHtmlResponse in
     * place.
     */
    @Override
    public final void onError(String response, int code) {
        // Keep the raw response for these result codes
        if (code == -3 || code == -1) {
            this.outer.lastHtmlResponse = response;
        }
    }
}
