/*
 * Receives the track-info result for one item and fills the outer Audio537481's track-info fields
 * before opening dialog 2. The item captured at construction supplies title and description, and
 * the result, when present, supplies artist, album and year.
 */
package syvito.somaligabay;

final class Audio537481_TrackInfoListener implements TrackInfoListener {
    final Audio537481 outer;
    final AudioItem item;

    Audio537481_TrackInfoListener(Audio537481 audio537481, AudioItem audioItem) {
        outer = audio537481;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup cleared before the fields change.
        outer.removeDialog(3);
        outer.trackInfoTask = null;

        // Title comes from the item even when the result is null.
        outer.trackInfoTitle = item.title;

        // A null trackInfo blanks artist, album and year, so values from an earlier item do not
        // stay on screen.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Always cleared, because this path carries no stream info.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared last, after all fields and the flag are set, just before dialog 2 opens.
        outer.pendingItem = null;
                outer.showDialog(2);
    }

}
