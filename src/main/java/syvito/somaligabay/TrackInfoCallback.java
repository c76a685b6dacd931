/*
 * Copies one track's looked-up info into the owner's track-info fields. It clears the pending task
 * and item, resets the scroll position to 0, then removes dialog 3 and shows dialog 2.
 */
package syvito.somaligabay;

final class TrackInfoCallback implements TrackInfoListener {
  private final AudioItem track;
  private final Audio204066 owner;
  
  TrackInfoCallback(Audio204066 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.pendingTask = null;
    this.owner.trackInfoTitle = this.track.title;

    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result still opens the dialog. Artist, album and year become empty strings rather
      // than null, so older values are overwritten.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";

    this.owner.trackInfoDescription = this.track.description;
    this.owner.trackInfoScrollY = 0;

    this.owner.showingTrackInfo = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
