package syvito.somaligabay;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio48804 outer;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio48804 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the same dialog as a null result in TrackInfoLoadedListener: title and description
		// only, other fields blank.
		outer.removeDialog(3);
		outer.stopTrackInfoLoading();
		outer.clearTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoText();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
