/*
 * Runnable that shows the owner's track-info dialog for one track using only its title and
 * description. It removes dialog 3, clears the pending task and item, then shows dialog 2.
 */
package syvito.somaligabay;

final class TrackInfoFallback implements Runnable {
  private final AudioItem track;
  private final Audio204066 owner;
  
  TrackInfoFallback(Audio204066 owner, AudioItem track)
  {
	  this.owner = owner;
	  this.track = track;
  }

  @Override
  public final void run() {
	  this.owner.removeDialog(3);
	  
	  this.owner.pendingTask = null;
	  this.owner.pendingItem = null;
	  this.owner.trackInfoTitle = this.track.title;
	  // Artist, album, year and Shoutcast text are reset to empty strings so values left from an
	  // earlier track are not shown.
	  this.owner.trackInfoArtist = "";
	  this.owner.trackInfoAlbum = "";
	  this.owner.trackInfoYear = "";
	  this.owner.trackInfoShoutcast = "";
	  this.owner.trackInfoDescription = this.track.description;
	  
	  this.owner.trackInfoScrollY = 0;
	  this.owner.showingTrackInfo = true;
	  this.owner.showDialog(2);
  }
}
