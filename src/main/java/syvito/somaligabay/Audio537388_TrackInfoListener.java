/*
 * Listener for a track info lookup on one captured AudioItem in Audio537388. It sets pendingTask
 * to null and writes trackTitle and trackDescription from the item, with artist, album and year
 * taken from the result or left blank. It always empties trackShoutcast and resets the scroll
 * offset and flag before dialog 2.
 */
package syvito.somaligabay;

final class Audio537388_TrackInfoListener implements TrackInfoListener {
	/*package*/Audio537388_TrackInfoListener(Audio537388 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final /*package*/Audio537388 audio;
	final /*package*/AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.audio.removeDialog(3);

		this.audio.pendingTask = null;
		this.audio.trackTitle = this.item.title;
		// With no track info, artist, album and year are cleared, so values from an earlier track
		// are not shown.
		if (trackInfo != null)
		{
			// A non-null result is copied as it is, so null fields inside it pass through.
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";		
		}
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		// the pending item is cleared before the dialog is shown
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}
