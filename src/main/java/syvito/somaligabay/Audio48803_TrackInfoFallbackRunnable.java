/*
 * Fallback for Audio48803 when a lookup gives no tags. It runs the same owner steps as the
 * listener, but calls enableTrackInfoButtons before the fields are set instead of after.
 */
package syvito.somaligabay;

final class Audio48803_TrackInfoFallbackRunnable implements Runnable {
	Audio48803_TrackInfoFallbackRunnable(Audio48803 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the item's own title and description with every other track field blank, with no
		// lookup result.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.enableTrackInfoButtons();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoValues();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio48803 audio;
	final AudioItem item;
}
