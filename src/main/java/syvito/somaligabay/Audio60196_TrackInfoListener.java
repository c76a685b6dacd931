/*
 * Receives the TrackInfo lookup result for one AudioItem, fills the track-info fields of
 * Audio60196 and then swaps dialog 3 for dialog 2. Title and description always come from the
 * item; artist, album and year come from the lookup when it found anything.
 */
package syvito.somaligabay;

final class Audio60196_TrackInfoListener implements TrackInfoListener {
    final Audio60196 this$0;
    final AudioItem item;

    Audio60196_TrackInfoListener( final Audio60196 audio, final AudioItem audioItem ) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        // trackInfoTask is cleared because the lookup has delivered.
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.item.title;

        // A null ti blanks artist, album and year so values from an earlier item are not shown.
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum  = ti.album;
            this.this$0.trackInfoYear   = ti.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum  = "";
            this.this$0.trackInfoYear   = "";
        }

        // The Shoutcast field is always blanked on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The scroll offset is reset before the dialog opens, so it opens at the top.
        this.this$0.trackInfoScrollY = 0;

        this.this$0.showingTrackInfo = true;
        // pendingTrackInfoItem is cleared just before showDialog(2), after all fields are set.
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
