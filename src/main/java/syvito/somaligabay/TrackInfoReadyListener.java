/*
 * Listener that, when a TrackInfo arrives, dismisses dialog 3, clears the pending task and item,
 * takes title and description from the AudioItem and artist, album and year from the result, then
 * shows dialog 2.
 */
package syvito.somaligabay;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio48809 outer;
    final AudioItem item;
    TrackInfoReadyListener(Audio48809 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (result != null) {
            outer.trackArtist = result.artist;
            outer.trackAlbum = result.album;
            outer.trackYear = result.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
