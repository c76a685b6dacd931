/*
 * Turns a track-info lookup result for one item into the outer Audio59104's display fields and
 * opens dialog 2. Title and description come from the item captured at construction, and artist,
 * album and year come from the result. Audio59104_TrackInfoFallbackRunnable writes the same fields
 * when no result exists.
 */
package syvito.somaligabay;

final class Audio59104_TrackInfoListener implements TrackInfoListener {
    final Audio59104 outer;
    final AudioItem item;

    Audio59104_TrackInfoListener(Audio59104 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and fills the outer track-info fields before showing dialog 2.
        this.outer.removeDialog(3);
        // The lookup has delivered, so the task reference is dropped.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // This path always clears the shoutcast field.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Cleared after all fields are set, just before dialog 2 opens.
        this.outer.pendingTrackItem = null;
        this.outer.showDialog(2);
    }
}
