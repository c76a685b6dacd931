package syvito.somaligabay;

/**
 * Passes stream info for one item back to the Audio59225 screen.
 */
final class ShoutcastCallback implements StreamInfoTask.ResultCallback {

    private final Audio59225 outer;

    private final AudioItem localitem;

    ShoutcastCallback(Audio59225 audio, AudioItem item) {
        outer = audio;
        localitem = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(localitem, shoutcastInfo);
    }

    @Override
    public final void onStatus(String lastHtml, int resultCode) {
        // Only codes -3 and -1 keep lastHtml; other codes leave the previous value.
        if (resultCode == -3 || resultCode == -1) {
            outer.lastHtml = lastHtml;
        }
    }
}
