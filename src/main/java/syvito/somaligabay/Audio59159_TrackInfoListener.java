/*
 * Receives the track-info result for one item and fills the outer Audio59159's info fields before
 * opening dialog 2. Title and location come from the captured item, and artist, album and genre
 * come from the result.
 */
package syvito.somaligabay;

final class Audio59159_TrackInfoListener implements TrackInfoListener {

	final Audio59159 audio;
	final AudioItem item;

	Audio59159_TrackInfoListener(Audio59159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null info still opens dialog 2, with artist, album and genre set to empty strings rather
	 * than left null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		// clearTrackInfo runs before any field is written.
		Audio59159.clearTrackInfo(audio);

		audio.infoTitle = item.title;

		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}

		audio.infoComment = "";
		audio.infoLocation = item.location;

		// Called once all six fields are assigned.
		Audio59159.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio59159.prepareTrackInfoDialog(audio);
		audio.showDialog(2);}
	}
