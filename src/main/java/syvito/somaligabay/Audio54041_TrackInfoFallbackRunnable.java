/*
 * Opens dialog 2 on the outer Audio54041 for one item when no looked-up details exist. It closes
 * dialog 3, drops the metadata task and pending item, then writes the same track-info fields as
 * Audio54041_TrackInfoListener.
 */
package syvito.somaligabay;

final class Audio54041_TrackInfoFallbackRunnable
implements Runnable {
    final Audio54041 outer;
    final AudioItem audioItem;

    Audio54041_TrackInfoFallbackRunnable(Audio54041 outer, AudioItem audioitem) {
        this.outer = outer;
        this.audioItem = audioitem;
    }

    /**
     * Shows only what the item itself holds. All fetched fields are set to blank strings.
     */
    @Override
    public final void run() {
        // One empty string is reused for the four blanked fields.
        String empty = "";
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = empty;
        this.outer.trackInfoAlbum = empty;
        this.outer.trackInfoYear = empty;
        this.outer.trackInfoShoutcast = empty;
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
