/*
 * Receives a track-info lookup result for one item, loads it into the outer Audio54041's
 * track-info fields and opens dialog 2. Audio54041_TrackInfoFallbackRunnable writes the same
 * fields when there is no result, so dialog 2 reads one consistent set on either path.
 */
package syvito.somaligabay;

final class Audio54041_TrackInfoListener
implements TrackInfoListener {
    final Audio54041 outer;
    final AudioItem audioItem;

    Audio54041_TrackInfoListener(Audio54041 outer, AudioItem audioitem) {
        this.outer = outer;
        this.audioItem = audioitem;
    }

    /**
     * Title and description always come from the item. Artist, album and year come from trackInfo,
     * and are blank when it is null. The shoutcast text is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // The lookup has delivered, so the metadata task reference is dropped.
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog sees the flag already set.
        this.outer.showingTrackInfo = true;
        // Cleared after the fields and flag are set, right before dialog 2 opens. The fallback
        // runnable clears it before writing the fields.
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
