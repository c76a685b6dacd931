/*
 * Receives the TrackInfo lookup result for one AudioItem in Audio60197 and turns it into the
 * track-info dialog: it closes dialog 3, drops infoTask, fills the owner's trackInfo fields and
 * opens dialog 2. It does the same work as the fallback runnable, except that artist, album and
 * year may come from the lookup.
 */
package syvito.somaligabay;

final class Audio60197_TrackInfoListener implements TrackInfoListener {

    final Audio60197 outer;
    final AudioItem item;

    Audio60197_TrackInfoListener(final Audio60197 audio60197, final AudioItem audioitem) {
        outer = audio60197;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is filled and shown.
        outer.removeDialog(3);

        // The lookup is over
        outer.infoTask = null;

        // The title and description always come from the item. Only artist, album and year come
        // from trackInfo.
        outer.trackInfoTitle = item.title;

        // If the track info exists...
        if (trackInfo != null) {
            // Store the new data
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }

        // Otherwise set the values to blank
        else {
            // Store the new data
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, whether or not trackInfo exists.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;

        // No item is pending any more; show the dialog
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        // showDialog(2) comes last, after every field it may read has been set.
        outer.showDialog(2);
    }
}
