/*
 * Result and error sink for a stream info lookup on one AudioItem in Audio49093. It holds no state
 * beyond the two final references set in the constructor.
 */
package syvito.somaligabay;

/**
 * Passes a loaded ShoutcastInfo on to Audio49093.loadTrackInfo for the item captured at
 * construction.
 */
final class Audio49093_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
    final Audio49093 outer;
    final AudioItem item;

    Audio49093_StreamInfoCallback(Audio49093 audio49093, AudioItem audioitem)
    {
        outer = audio49093;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // shoutcastinfo is forwarded without a null check.
        outer.loadTrackInfo(item, shoutcastinfo);
    }

    /**
     * Example: onError(page, -3) replaces any earlier lastBadHtml with page, while onError(page,
     * 2) leaves it unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
