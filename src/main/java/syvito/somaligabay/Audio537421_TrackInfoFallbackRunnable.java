/*
 * Runnable for an item that has no lookup result. It ends the outer Audio537421's pending lookup
 * and opens dialog 2 from the item alone. It writes the same fields as
 * Audio537421_TrackInfoListener, so dialog 2 reads one field set on either path.
 */
package syvito.somaligabay;

final class Audio537421_TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio537421 outer;
    final AudioItem item;

    Audio537421_TrackInfoFallbackRunnable(Audio537421 audio537421, AudioItem audioitem)
    {
        outer = audio537421;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows the item's own title and description only, with the other fields blanked so
        // earlier values do not remain.
        outer.removeDialog(3);
        // Both references are dropped, so no lookup stays outstanding for this item.
        outer.trackInfoTask = null;
        outer.pendingTrackInfo = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
