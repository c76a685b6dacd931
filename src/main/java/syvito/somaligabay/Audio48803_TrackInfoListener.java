/*
 * Receives the tag lookup result for one AudioItem on Audio48803. It writes the item's title and
 * description and any tags into the activity's track info fields and shows them in dialog 2.
 */
package syvito.somaligabay;

final class Audio48803_TrackInfoListener implements TrackInfoListener {
	Audio48803_TrackInfoListener(Audio48803 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The title and description always come from
		// the item; a null trackInfo leaves artist, album and year blank.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// The tags are copied as they are, so a null tag inside a non-null TrackInfo reaches the
		// activity unchanged.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are set before applyTrackInfoValues, which runs after clearTrackInfo.
		audio.applyTrackInfoValues();
		audio.showingTrackInfo = true;
		audio.enableTrackInfoButtons();
		audio.showDialog(2);
	}

	final Audio48803 audio;
	final AudioItem item;
}
