/*
 * Receives the TrackInfo lookup result for one AudioItem and moves Audio59226 from dialog 3 to
 * dialog 2, copying the item's title and description and the lookup's artist, album and year into
 * the owner's fields.
 */
package syvito.somaligabay;

final class Audio59226_TrackInfoListener implements TrackInfoListener
{
	final Audio59226 owner;
	final AudioItem item;
	
	Audio59226_TrackInfoListener(Audio59226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is replaced by dialog 2 once the info arrives.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = item.title;
		
		// A null trackInfo blanks artist, album and year rather than leaving an earlier item's
		// values.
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
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		// showDialog(2) is called last, after every field it may read has been set.
		owner.showDialog(2);
	}
}
