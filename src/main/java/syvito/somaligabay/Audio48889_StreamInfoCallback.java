/*
 * Carries a stream info lookup for one AudioItem back to Audio48889. onResult forwards the result
 * with that item to showTrackInfo, and onError records the error page in lastBadHtml for two
 * codes.
 */
package syvito.somaligabay;

// Inner class
final class Audio48889_StreamInfoCallback implements StreamInfoTask.ResultCallback {
    final Audio48889 this$0;
    final AudioItem val$item;

    // Constructor
    Audio48889_StreamInfoCallback(Audio48889 paramAudio48889, AudioItem paramAudioItem) {
        // Both references are final and set only here, so a callback always reports for the item
        // it was created with.
        this.this$0 = paramAudio48889;
        this.val$item = paramAudioItem;
    }

    // Method onError
    @Override
    public final void onError(final String lastBadHtml, final int resultCount) {
        // Codes -3 and -1 both keep the html on the outer instance. Any other code leaves
        // lastBadHtml unchanged.
        if (resultCount == -3) {
            // Example: onError(page, -1) after onError(old, -3) leaves page in lastBadHtml, while
            // onError(page, 0) changes nothing.
            this.this$0.lastBadHtml = lastBadHtml;
        } else if (resultCount == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    // Method onResult
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // Passes the item that was captured at construction along with the result.
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }
}
