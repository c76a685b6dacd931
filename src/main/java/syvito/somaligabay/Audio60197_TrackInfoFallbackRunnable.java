/*
 * Runnable that opens dialog 2 of Audio60197 for one AudioItem with no lookup result, in the same
 * order as the listener: dialog 3 is closed, infoTask and pendingItem are cleared, then title and
 * description are taken from the item.
 */
package syvito.somaligabay;

final class Audio60197_TrackInfoFallbackRunnable implements Runnable {

    final Audio60197 outer;
    final AudioItem item;

    Audio60197_TrackInfoFallbackRunnable(final Audio60197 audio60197, final AudioItem audioitem) {
        outer = audio60197;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This path has no track lookup, so every field except title and description is blank.
        outer.removeDialog(3);

        // The lookup is over
        outer.infoTask = null;

        // No item is pending any more
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so an earlier item's details do not
        // remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;

        // Show the dialog
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
