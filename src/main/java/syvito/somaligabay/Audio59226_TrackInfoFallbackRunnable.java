/*
 * Runnable that shows dialog 2 of Audio59226 for one AudioItem without any lookup result, after
 * closing dialog 3 and dropping the owner's trackInfoTask and pendingItem.
 */
package syvito.somaligabay;

final class Audio59226_TrackInfoFallbackRunnable implements Runnable
{
	final Audio59226 owner;
	final AudioItem item;
	
	Audio59226_TrackInfoFallbackRunnable(Audio59226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback showing only the item's title and description; the pending item is cleared before
		// the fields are set.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;

		owner.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast are blanked so values from an earlier item are not
		// shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// Zero scroll makes dialog 2 open at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
