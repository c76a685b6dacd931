/*
 * Listener that receives the track info lookup result for one captured AudioItem and copies it
 * into Audio48815's shared trackInfo fields before showing dialog 2. pendingTask is cleared at the
 * start and pendingItem just before the dialog is requested. Title and description come from the
 * item, and the shoutcast field is always emptied.
 */
package syvito.somaligabay;

final class Audio48815_TrackInfoListener implements TrackInfoListener {
	final Audio48815 outer;
	final AudioItem item;

	Audio48815_TrackInfoListener(Audio48815 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed whatever the result.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = this.item.title;
		// Without track info, the artist, album and year fields are set to empty strings so values
		// from an earlier track are not shown.
		if (trackInfo != null) {
			// A non-null result is copied as it is, including any null fields it holds.
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		// The fields are filled before showDialog(2) is called.
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
