/*
 * Receives the result of a track info lookup for one AudioItem and writes it into Audio48806's
 * shared trackInfo fields, then swaps dialog 3 for dialog 2. Title and description come from the
 * item, and artist, album and year come from the result when one arrives. The shoutcast field is
 * always blank. metadataTask is cleared first and pendingTrackItem last, just before the dialog is
 * requested.
 */
package syvito.somaligabay;

/**
 * Fills the track info fields for one audio item and switches from dialog 3 to dialog 2.
 */
final class Audio48806_TrackInfoListener implements TrackInfoListener {
  final Audio48806 this$0;
  final AudioItem val$audioItem;

  Audio48806_TrackInfoListener(final Audio48806 this$0, final AudioItem val$audioItem) {
    this.this$0 = this$0;
    this.val$audioItem = val$audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    Audio48806 audioPlayer = this.this$0;
    audioPlayer.trackInfoTitle = val$audioItem.title;
    // With no track info, artist, album and year are blanked so values from an earlier item are
    // not kept.
    if (trackInfo != null) {
      // A non-null result is copied field by field as it is, so a null artist, album or year
      // inside it reaches the outer fields unchanged.
      audioPlayer.trackInfoArtist = trackInfo.artist;
      audioPlayer.trackInfoAlbum = trackInfo.album;
      audioPlayer.trackInfoYear = trackInfo.year;
    }
    else {
      audioPlayer.trackInfoArtist = "";
      audioPlayer.trackInfoAlbum = "";
      audioPlayer.trackInfoYear = "";
    }
    audioPlayer.trackInfoShoutcast = "";
    audioPlayer.trackInfoDescription = val$audioItem.description;
    // The scroll offset goes back to 0 for every item, whatever the previous item left there.
    this.this$0.trackInfoScrollY = 0;
    // Every field is set before showDialog(2).
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
