/*
 * Sends a stream info result for its AudioItem to Audio478893.showTrackInfo. On error it stores
 * the returned html in the activity's lastBadHtml, but only for the two codes tested below.
 */
package syvito.somaligabay;

/**
 * Each instance is bound to one item and reports results for that item.
 */
final class Audio478893_StreamInfoCallback implements StreamInfoTask.ResultCallback {
    final Audio478893 audio;
    final AudioItem item;
    
    Audio478893_StreamInfoCallback(Audio478893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
        
    }


    @Override
    public final void onResult(final ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }


    @Override
    public final void onError(final String html, final int responseCode) {
        // Only response codes -3 and -1 keep the html; any other code leaves lastBadHtml
        // unchanged.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
