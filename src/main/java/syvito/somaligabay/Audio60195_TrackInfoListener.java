/*
 * Receives the TrackInfo lookup result for one AudioItem in Audio60195, combining the item's title
 * and description with the lookup's artist, album and year, then opens dialog 2 in place of dialog
 * 3.
 */
package syvito.somaligabay;

/**
 * Listener that fills the track info fields for one item and then shows dialog 2.
 */
final class Audio60195_TrackInfoListener implements TrackInfoListener
{
	final Audio60195 audio;
	final AudioItem item;

	Audio60195_TrackInfoListener(final Audio60195 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed and the running lookup dropped first.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so values from an earlier item are not shown.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked on this path, whether or not info exists.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingItem is cleared only after the fields are filled, just before showDialog(2).
		audio.pendingItem = null;
    	audio.showDialog(2);
	}
}
