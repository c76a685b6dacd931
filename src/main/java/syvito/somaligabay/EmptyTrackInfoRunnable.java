package syvito.somaligabay;

final class EmptyTrackInfoRunnable implements Runnable 
{
	final Audio48802 owner;
	final AudioItem item;
	EmptyTrackInfoRunnable(Audio48802 aOwner, AudioItem aItem)
	{
		this.owner = aOwner;
		this.item = aItem;
	}
	@Override
	public final void run()
	{
		// Leaves the same fields as a null TrackInfo does, but the pending item is cleared before
		// those fields are set.
		owner.removeDialog( 3 );
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
