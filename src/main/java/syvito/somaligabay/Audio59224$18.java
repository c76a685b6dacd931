package syvito.somaligabay;

/**
 * Shows only the item's title and description, other fields blank. Here the dialog is prepared
 * before the fields are set.
 */
final class Audio59224$18 implements Runnable
{
  final Audio59224 audio;
  final AudioItem item;

  Audio59224$18(Audio59224 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio59224.resetTrackInfoDisplay(this.audio);
    Audio59224.prepareTrackInfoDialog(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio59224.updateTrackInfoDisplay(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
