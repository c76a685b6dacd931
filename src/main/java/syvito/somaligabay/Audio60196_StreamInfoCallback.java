/*
 * Passes a StreamInfoTask outcome for one AudioItem back to Audio60196: a result opens the
 * track-info dialog through showTrackInfoDialog, and a failure may record its text in lastBadHtml.
 */
package syvito.somaligabay;

final class Audio60196_StreamInfoCallback implements StreamInfoTask.ResultCallback {
    /**
     * The owning Audio60196, which both callbacks act on.
     */
    final Audio60196 this$0;
    final AudioItem item;

    Audio60196_StreamInfoCallback( final Audio60196 audio, final AudioItem audioItem ) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo sci) {
        this.this$0.showTrackInfoDialog(this.item, sci);
    }

    @Override
    public final void onError(String bad, int code) {
        // Only codes -3 and -1 keep the failing text. All other failures are dropped silently.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = bad;
        }
    }
}
