/*
 * Opens dialog 2 on the outer Audio59162 for an item with no lookup result, writing the same
 * track-info fields as Audio59162_TrackInfoListener.
 */
package syvito.somaligabay;

final class Audio59162_TrackInfoFallbackRunnable
  implements Runnable
{
  final Audio59162 activity;
  final AudioItem item;

  Audio59162_TrackInfoFallbackRunnable(Audio59162 paramAudio59162, AudioItem paramAudioItem)
  {
    this.activity = paramAudio59162;
    this.item = paramAudioItem;
  }
  
  /**
   * Shows dialog 2 with only the item's title and description, with every other track-info field
   * blanked.
   */
  public final void run()
  {
    this.activity.removeDialog(3);
    // The task and pending item are dropped before any field is written, so no lookup stays
    // outstanding.
    this.activity.currentTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Scroll offset goes back to 0 for the new content.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
