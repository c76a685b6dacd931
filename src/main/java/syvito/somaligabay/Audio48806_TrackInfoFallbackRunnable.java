/*
 * Fallback path for Audio48806's track info display when no lookup result is used. It closes
 * dialog 3, clears metadataTask and pendingTrackItem, writes the captured item's title and
 * description into the shared trackInfo fields with every other field empty, and then requests
 * dialog 2.
 */
package syvito.somaligabay;

/**
 * Shows track info for an item with only its own title and description; the other fields are
 * blanked.
 */
final class Audio48806_TrackInfoFallbackRunnable implements Runnable {
  final Audio48806 this$0;
  final AudioItem val$audioItem;

  Audio48806_TrackInfoFallbackRunnable(final Audio48806 this$0, final AudioItem val$audioItem) {
    this.this$0 = this$0;
    this.val$audioItem = val$audioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    // Unlike the listener path, the pending item is cleared here before the fields are set.
    this.this$0.pendingTrackItem = null;
    Audio48806 audioPlayer = this.this$0;
    // A null item throws a NullPointerException here, after dialog 3, metadataTask and
    // pendingTrackItem have already been cleared.
    audioPlayer.trackInfoTitle = val$audioItem.title;
    audioPlayer.trackInfoArtist = "";
    audioPlayer.trackInfoAlbum = "";
    audioPlayer.trackInfoYear = "";
    audioPlayer.trackInfoShoutcast = "";
    audioPlayer.trackInfoDescription = val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
