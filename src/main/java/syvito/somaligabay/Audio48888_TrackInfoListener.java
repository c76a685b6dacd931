/*
 * Listener for a track info lookup on one captured AudioItem in Audio48888. It clears
 * metadataTask, writes title and description from the item and artist, album and year from the
 * result, and empties the shoutcast field. It clears pendingItem just before calling
 * showDialog(2).
 */
package syvito.somaligabay;

/**
 * Opens dialog 2 with the track metadata for one item after removing dialog 3.
 */
final class Audio48888_TrackInfoListener implements TrackInfoListener {

	final Audio48888 this$0;

	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			// A non-null result is copied without checks, so null fields inside it are passed
			// through.
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The flag and dialog preparation come after every field is filled, so the dialog shows
		// this item's values.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

	Audio48888_TrackInfoListener(Audio48888 audio48888, AudioItem audioitem) {
		this$0 = audio48888;
		val$item = audioitem;
	}
}
