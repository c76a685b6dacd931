/*
 * Callback that ties a stream info lookup to one AudioItem in Audio537421. It forwards results
 * with that item to showTrackInfo and stores error text in lastBadHtml for selected codes.
 */
package syvito.somaligabay;

final class Audio537421_StreamInfoCallback
    implements StreamInfoTask.ResultCallback
{

    final Audio537421 outer;
    final AudioItem item;

    /**
     * Both fields are final and set only here, so every result is reported for the item captured
     * at construction.
     */
    Audio537421_StreamInfoCallback(Audio537421 audio537421, AudioItem audioitem)
    {
        outer = audio537421;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        // Passes the stream info to the outer activity together with the item this lookup was for.
        outer.showTrackInfo(item, shoutcastinfo);
    }

    /**
     * Example: onError(page, -1) replaces any earlier lastBadHtml with page, null included, while
     * onError(page, 4) leaves it unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        // Keeps s only for codes -3 and -1. Other errors are ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
