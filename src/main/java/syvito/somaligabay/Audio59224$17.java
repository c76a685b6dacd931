package syvito.somaligabay;

final class Audio59224$17 implements TrackInfoListener
{
  final Audio59224 audio;
  final AudioItem item;

  Audio59224$17(Audio59224 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio59224.resetTrackInfoDisplay(this.audio);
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
    Audio59224.updateTrackInfoDisplay(this.audio);
    this.audio.showingTrackInfo = true;
    Audio59224.prepareTrackInfoDialog(this.audio);
    this.audio.showDialog(2);
  }
}
