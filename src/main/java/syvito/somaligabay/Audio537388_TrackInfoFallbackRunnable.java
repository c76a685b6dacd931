/*
 * Fallback for Audio537388 that shows track info for the captured item without lookup data. It
 * closes dialog 3, clears pendingTask and pendingItem first, writes trackTitle and
 * trackDescription from the item, and requests dialog 2.
 */
package syvito.somaligabay;

final class Audio537388_TrackInfoFallbackRunnable implements Runnable {
	/*package*/Audio537388_TrackInfoFallbackRunnable(Audio537388 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final /*package*/Audio537388 audio;
	final /*package*/AudioItem item;

	@Override
	public final void run() {
		// no embedded info for the file, so just show
		// whatever's in the playlist item
		this.audio.removeDialog(3);
		this.audio.pendingTask = null;
		this.audio.pendingItem = null;
		// A null item throws here, after both pending references have already been cleared.
		this.audio.trackTitle = this.item.title;
		// Empty strings clear values left from an earlier track.
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
