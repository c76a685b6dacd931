/*
 * Fallback for Audio202878 when no tags can be read. It clears the pending task and item, fills
 * the track info fields from the AudioItem alone, and opens dialog 2.
 */
package syvito.somaligabay;

final class Audio202878_TrackInfoFallbackRunnable implements Runnable {
        final Audio202878 outer;
        final AudioItem item;
        
        Audio202878_TrackInfoFallbackRunnable(Audio202878 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

    @Override
    public final void run() {
        // Gives the same view as a null TrackInfo in the listener, except that
        // the pending item is cleared before the fields are set.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Zero puts dialog 2's text back at its top instead of where an earlier item was scrolled.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
