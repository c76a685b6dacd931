/*
 * Receives a track-info lookup result for one item, copies it into the outer Audio59162's
 * track-info fields and opens dialog 2. Title and description always come from the item captured
 * at construction, and artist, album and year come from the result when present.
 */
package syvito.somaligabay;

final class Audio59162_TrackInfoListener
  implements TrackInfoListener
{
  final Audio59162 activity;
  final AudioItem item;

  Audio59162_TrackInfoListener(Audio59162 paramAudio59162, AudioItem paramAudioItem)
  {
    this.activity = paramAudio59162;
    this.item = paramAudioItem;
  }
  
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    // The lookup has delivered, so currentTask is dropped.
    this.activity.currentTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year, so dialog 2 never shows values left over from
    // an earlier track.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Cleared on every result, with or without track info.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Cleared after all fields and the flag are set, right before dialog 2 opens.
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
