package syvito.somaligabay;

final class Audio60208$17
	implements TrackInfoListener
{
	final AudioItem item;
	final Audio60208 owner;


	Audio60208$17 (Audio60208 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog (3);

		Audio60208.access$4600 (owner);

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
		Audio60208.access$4300 (owner);
		owner.showingTrackInfo = true;
		Audio60208.access$4800 (owner);

		owner.showDialog (2);
	}
}
