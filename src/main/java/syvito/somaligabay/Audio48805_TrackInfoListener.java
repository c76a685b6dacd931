/*
 * Completes a track info lookup for one AudioItem on Audio48805. Tags from a non-null result, or
 * blanks for null, are stored with the item's title and description. The views are then refreshed
 * and dialog 2 opens.
 */
package syvito.somaligabay;

final class Audio48805_TrackInfoListener implements TrackInfoListener {
   final Audio48805 this$0;
   final AudioItem val$item;

   Audio48805_TrackInfoListener(Audio48805 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo i) {
      // Clears dialog 3 and the old track-info dialog before dialog 2 opens.
      this.this$0.removeDialog(3);
      Audio48805.dismissTrackInfoDialog(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(i != null) {
         this.this$0.trackInfoArtist = i.artist;
         this.this$0.trackInfoAlbum = i.album;
         this.this$0.trackInfoYear = i.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Cleared on every result, so stream text from an earlier item does not show in dialog 2.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // The views are refreshed after every field is set.
      Audio48805.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio48805.prepareTrackInfo(this.this$0);
      this.this$0.showDialog(2);
   }
}
