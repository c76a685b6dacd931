/*
 * Runnable that dismisses dialog 3, clears the pending track-info task and item on the Audio48809,
 * fills the track fields from the AudioItem alone with the other fields blank, then shows dialog
 * 2.
 */
package syvito.somaligabay;

final class TrackInfoFallbackTask implements Runnable {
    final Audio48809 outer;
    final AudioItem item;
    TrackInfoFallbackTask(Audio48809 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Resets the scroll so the dialog opens at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Show the track info we DO have
        outer.showDialog(2);
    }
}
