/*
 * Opens dialog 2 on the outer Audio537481 for an item that has no lookup result, after closing
 * dialog 3 and dropping the lookup task. It writes the same outer fields as
 * Audio537481_TrackInfoListener, so nothing from an earlier item remains in them.
 */
package syvito.somaligabay;

final class Audio537481_TrackInfoFallbackRunnable implements Runnable {
    final Audio537481 outer;
    final AudioItem item;

    Audio537481_TrackInfoFallbackRunnable(Audio537481 audio537481, AudioItem audioItem) {
        outer = audio537481;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info listener, but with every detail blank except
        // title and description.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Here the item is cleared before the fields are assigned, while the listener clears it
        // after resetting the scroll.
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll offset goes back to 0 for the new content.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
