/*
 * Receives the TrackInfo lookup result for one AudioItem, fills the track-info fields of
 * Audio60207 and then opens dialog 2. Title and description always come from the item, and artist,
 * album and year from the lookup when there is one.
 */
package syvito.somaligabay;

final class Audio60207_TrackInfoListener implements TrackInfoListener {

	final Audio60207 this$0;
	final AudioItem item;

	Audio60207_TrackInfoListener(final Audio60207 audio60140,
			final AudioItem audioitem) {
		this.this$0 = audio60140;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before the fields are filled and dialog 2 opens.
		this.this$0.removeDialog(3);
		// trackInfoTask is cleared because the lookup has finished.
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are blanked so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked here, and the scroll is reset so the dialog opens
		// at the top.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
};
