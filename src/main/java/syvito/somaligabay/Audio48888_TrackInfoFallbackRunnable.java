/*
 * Fallback for Audio48888's track info display. It clears metadataTask and pendingItem right after
 * closing dialog 3, then fills the shared fields from the captured item and requests dialog 2.
 */
package syvito.somaligabay;

/**
 * Opens dialog 2 for one item with only its title and description; all other metadata is left
 * blank.
 */
final class Audio48888_TrackInfoFallbackRunnable implements Runnable {

	final Audio48888 this$0;

	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.metadataTask = null;
		this$0.pendingItem = null;
		// A null item throws here, after both pending references have already been cleared.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio48888_TrackInfoFallbackRunnable(Audio48888 audio48888, AudioItem audioitem) {
		this$0 = audio48888;
		val$item = audioitem;
	}
}
