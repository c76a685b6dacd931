/*
 * Runnable that stands in for a track-info result in Audio60207 and opens dialog 2 from the item
 * alone. Dialog 3 is closed and trackInfoTask and pendingItem are cleared before any field is set.
 */
package syvito.somaligabay;

final class Audio60207_TrackInfoFallbackRunnable implements Runnable {

	final Audio60207 this$0;
	final AudioItem item;

	Audio60207_TrackInfoFallbackRunnable(final Audio60207 audio60140,
			final AudioItem audioitem) {
		this.this$0 = audio60140;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; the other fields are blanked
		// so earlier details do not remain.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// Zero scroll opens the dialog at the top, and showDialog(2) runs only after all fields
		// are set.
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}  
};
