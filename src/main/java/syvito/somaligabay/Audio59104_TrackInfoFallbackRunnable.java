/*
 * Opens dialog 2 on the outer Audio59104 for one item, after closing dialog 3 and clearing the
 * lookup task and pending item.
 */
package syvito.somaligabay;

/**
 * Same display as Audio59104_TrackInfoListener without any lookup result. Only title and description come from
 * the item, and the other fields are blanked.
 */
final class Audio59104_TrackInfoFallbackRunnable implements Runnable {
    final Audio59104 outer;
    final AudioItem item;

    Audio59104_TrackInfoFallbackRunnable(Audio59104 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Both are dropped before any field is written, so no lookup stays outstanding for this
        // item.
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll offset goes back to 0 for the new content.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
