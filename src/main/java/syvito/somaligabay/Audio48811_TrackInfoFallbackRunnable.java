/*
 * Opens Audio48811's track info dialog without a lookup result. The captured item's title and
 * description fill the shared fields, everything else is blanked, and dialog 2 replaces dialog 3.
 */
package syvito.somaligabay;

// Anonymous inner class that just sets the track info dialog text
final class Audio48811_TrackInfoFallbackRunnable implements Runnable
{
// Constructor
	Audio48811_TrackInfoFallbackRunnable(final Audio48811 parent, final AudioItem item)
	{
		owner = parent;
		this.item = item;
	}


	@Override
	public final void run()
	{
		// Same steps as the track info listener, but with no lookup result: all metadata except
		// title and description is blank.
		owner.removeDialog(3);
		owner.metadataTask = null;
		// The task and then the pending item are cleared right away, before the fields are set.
		owner.pendingTrackItem = null;
		// A null item throws a NullPointerException here, after the dialog and both pending fields
		// have already been cleared.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}


// Instance variables
	final Audio48811 owner;
	final syvito.somaligabay.AudioItem item;
}
