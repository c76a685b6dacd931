/*
 * Opens dialog 2 on the outer Audio59159 for an item with no lookup result, calling the static
 * Audio59159 helpers around the field writes.
 */
package syvito.somaligabay;

final class Audio59159_TrackInfoFallbackRunnable implements Runnable {

	final Audio59159 audio;
	final AudioItem item;

	Audio59159_TrackInfoFallbackRunnable(Audio59159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and location; every tag field is cleared to an
	 * empty string.
	 */
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio59159.clearTrackInfo(audio);
		// Here the dialog is prepared before the fields are written, while the listener prepares
		// it after updating the views.
		Audio59159.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoLocation = item.location;
		Audio59159.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
