/*
 * Runnable that opens dialog 2 of Audio60208 for one AudioItem without a lookup result, after
 * closing dialog 3 and clearing pendingTask and pendingTrackItem.
 */
package syvito.somaligabay;

final class Audio60208_TrackInfoFallbackRunnable
	implements Runnable
{
	final AudioItem item;
	final Audio60208 owner;


	Audio60208_TrackInfoFallbackRunnable (Audio60208 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run ()
	{
		owner.removeDialog (3);

		owner.pendingTask = null;

		owner.pendingTrackItem = null;

		// This is the same display as the track-info callback, but with no lookup result. Only
		// title and description come from the item.
		owner.trackInfoTitle = item.title;
		// Blanking these keeps an earlier item's details out of the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Zero scroll makes the dialog open at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.showDialog (2);
	}
}
