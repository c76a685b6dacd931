/*
 * Fallback that opens Audio49162's track info dialog for the captured item with no lookup data.
 * After dialog 3 is closed, trackInfoTask and trackInfoItem are set to null. The item's title and
 * description are written, every other field is emptied, and dialog 2 is requested.
 */
package syvito.somaligabay;

final class Audio49162_TrackInfoFallbackRunnable implements Runnable
{
   final Audio49162 audio;
   final AudioItem item;

   Audio49162_TrackInfoFallbackRunnable(final Audio49162 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // This is the same as the track-info callback, except every field but title and description
      // is blanked. Here access$4800 runs before the fields are set.
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoItem = null;
      // A null item throws here, after both references have already been cleared.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
