/*
 * Fallback for Audio48805 when a lookup yields no tags. After dialog 3 closes, it calls
 * dismissTrackInfoDialog and prepareTrackInfo, fills the fields from the AudioItem alone,
 * refreshes the views and opens dialog 2.
 */
package syvito.somaligabay;

final class Audio48805_TrackInfoFallbackRunnable implements Runnable {
   final Audio48805 this$0;
   final AudioItem val$item;

   Audio48805_TrackInfoFallbackRunnable(Audio48805 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Shows dialog 2 with only the item's title and description. The other fields are blanked so
      // older values do not show.
      this.this$0.removeDialog(3);
      Audio48805.dismissTrackInfoDialog(this.this$0);
      // prepareTrackInfo runs here before the fields are set, whereas the listener calls it after
      // updateTrackInfoViews.
      Audio48805.prepareTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio48805.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
