package syvito.somaligabay;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio48804 outer;
	final AudioItem item;

	TrackInfoLoadedListener(Audio48804 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.trackInfoTitle = item.title;
		// A null info still opens dialog 2, with blank artist, album and year; the Shoutcast field
		// is always cleared.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoDialog();
		outer.showDialog(2);
	}
}
