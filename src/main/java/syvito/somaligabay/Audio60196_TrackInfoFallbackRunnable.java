/*
 * Runnable that opens dialog 2 of Audio60196 for one AudioItem without a lookup result, showing
 * only the item's title and description. It closes dialog 3 first and clears trackInfoTask and
 * pendingTrackInfoItem, so neither the task nor the item stays pending.
 */
package syvito.somaligabay;

final class Audio60196_TrackInfoFallbackRunnable implements Runnable {
    final Audio60196 this$0;
    final AudioItem item;

    Audio60196_TrackInfoFallbackRunnable( final Audio60196 audio, final AudioItem audioItem ) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the same sequence as onTrackInfo with no info. The notice is cleared before the
        // fields are reset.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so an earlier item's details do not
        // remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum  = "";
        this.this$0.trackInfoYear   = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // The scroll offset is reset before the dialog opens.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // showDialog(2) comes last, after every field is set.
        this.this$0.showDialog(2);
    }
}
