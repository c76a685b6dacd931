/*
 * Used on Audio204064 when a lookup yields nothing to show. It drops the running task and the
 * pending item, then builds the track info view from the AudioItem's own title and description,
 * scrolled to the top.
 */
package syvito.somaligabay;

final class Audio204064_TrackInfoFallbackRunnable implements Runnable {
	
	final Audio204064 activity;
	final AudioItem item;

	Audio204064_TrackInfoFallbackRunnable(Audio204064 audio204064, AudioItem audioItem) {
		activity = audio204064;
		item = audioItem;
	}

	/**
	 * Shows the dialog with only the item's title and description; the other fields are cleared to
	 * empty strings.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
