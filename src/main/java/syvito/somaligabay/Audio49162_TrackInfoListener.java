/*
 * Track info listener for Audio49162 covering one captured AudioItem. It closes dialog 3, sets
 * trackInfoTask to null, fills the shared fields from the item and the result, and resets the
 * scroll offset. It clears trackInfoItem just before requesting dialog 2.
 */
package syvito.somaligabay;

final class Audio49162_TrackInfoListener implements TrackInfoListener
{
   final Audio49162 audio;
   final AudioItem item;

   Audio49162_TrackInfoListener(final Audio49162 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      this.audio.removeDialog(3);
      // With no track info, artist, album and year become empty strings rather than null. The
      // Shoutcast field is always cleared.
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
         // A non-null result is copied without checks, so any null field inside it is stored as
         // null.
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
      // showingTrackInfo is set before dialog 2 is shown.
      this.audio.showingTrackInfo = true;
      // Here trackInfoItem is cleared after the fields are written, whereas the fallback clears it
      // before writing them.
      this.audio.trackInfoItem = null;
      this.audio.showDialog(2);
   }
}
