/*
 * Delivers the tag lookup result for one AudioItem to Audio204064. The finished task and the
 * pending item are cleared, the item's title and description are merged with any tags into the
 * track info fields, and dialog 2 replaces the waiting dialog 3.
 */
package syvito.somaligabay;

final class Audio204064_TrackInfoListener implements TrackInfoListener {
	
	final Audio204064 activity;
	final AudioItem item;

	Audio204064_TrackInfoListener(Audio204064 audio204064, AudioItem audioItem) {
		activity = audio204064;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. The fields are filled before
	 * the scroll reset and dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Zero opens the text at its top instead of at an earlier item's scroll position.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
	
}
