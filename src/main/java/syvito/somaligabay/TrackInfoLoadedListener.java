/*
 * Handles a finished track info lookup for one audio item by closing dialog 3 and clearing the
 * task and pending item. It fills the owner's track info fields from the result, or with empty
 * strings when the result is null, and then shows dialog 2.
 */
package syvito.somaligabay;

final class TrackInfoLoadedListener implements TrackInfoListener
{
final Audio48802 owner;
final AudioItem item;

TrackInfoLoadedListener(Audio48802 aOwner, AudioItem aItem)
{
	owner = aOwner;
	item = aItem;
}
@Override
public final void onTrackInfo(TrackInfo info)
{
	owner.removeDialog( 3 );
	owner.trackInfoTask = null;
	owner.trackInfoTitle = item.title;
	if (info != null)
	{
		owner.trackInfoArtist = info.artist;
		owner.trackInfoAlbum = info.album;
		owner.trackInfoYear = info.year;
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
	owner.pendingTrackInfoItem = null;
	owner.showDialog( 2 );
}
}
