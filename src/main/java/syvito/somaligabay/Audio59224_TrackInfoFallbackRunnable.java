/*
 * Opens dialog 2 on the outer Audio59224 for an item without a lookup result, after closing dialog
 * 3 and dropping the metadata task and pending item.
 */
package syvito.somaligabay;

/**
 * Shows only the item's title and description, other fields blank. Here the dialog is prepared
 * before the fields are set.
 */
final class Audio59224_TrackInfoFallbackRunnable implements Runnable
{
  final Audio59224 audio;
  final AudioItem item;

  Audio59224_TrackInfoFallbackRunnable(Audio59224 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Both references are cleared before any track-info field is written.
    this.audio.metadataTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Scroll offset goes back to 0 for the new content.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
