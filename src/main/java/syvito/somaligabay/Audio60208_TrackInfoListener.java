/*
 * Receives the TrackInfo lookup result for one AudioItem, fills the track-info fields of
 * Audio60208 and then opens dialog 2 in place of dialog 3. Title and description always come from
 * the item.
 */
package syvito.somaligabay;

final class Audio60208_TrackInfoListener
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio60208 owner;


	Audio60208_TrackInfoListener (Audio60208 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog (3);

		// pendingTask is cleared because the lookup has delivered.
		owner.pendingTask = null;

		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values left over from an earlier item
		// are not shown.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always blanked here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingTrackItem is cleared only after the fields are filled, just before showDialog(2).
		owner.pendingTrackItem = null;

		owner.showDialog (2);
	}
}
