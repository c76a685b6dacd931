/*
 * Receives a track-info lookup result for one item, fills the outer Audio59224's track-info fields
 * and opens dialog 2. Audio59224_TrackInfoFallbackRunnable writes the same fields when there is no
 * result.
 */
package syvito.somaligabay;

final class Audio59224_TrackInfoListener implements TrackInfoListener
{
  final Audio59224 audio;
  final AudioItem item;

  Audio59224_TrackInfoListener(Audio59224 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    // The lookup has delivered, so metadataTask is dropped.
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo still opens the dialog, with artist, album and year blank. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Cleared after all fields and the flag are set, just before dialog 2 opens.
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
