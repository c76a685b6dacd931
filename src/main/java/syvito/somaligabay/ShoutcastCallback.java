/*
 * Forwards the outcome of a stream-info request for one item to its owner: a result goes to
 * loadTrackInfo with the item, and an error message is kept in lastBad7Html only for response
 * codes -3 and -1.
 */
package syvito.somaligabay;

/**
 * Passes fetched stream info for an item back to the activity.
 */
final class ShoutcastCallback implements StreamInfoTask.ResultCallback {

    @Override
    public final void onResult(final ShoutcastInfo shInfo) {
        owner.loadTrackInfo(item, shInfo);
    }
    @Override
    public final void onError(String message, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBad7Html = message;
        }
    }

    final Audio544956 owner;
    final AudioItem item;
    ShoutcastCallback(final Audio544956 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
