/*
 * Opens Audio48815's track info dialog for one captured item without lookup data, after closing
 * dialog 3 and clearing pendingTask and pendingItem. Artist, album, year and shoutcast become
 * empty strings, so nothing from an earlier item remains.
 */
package syvito.somaligabay;

final class Audio48815_TrackInfoFallbackRunnable implements Runnable {
	final Audio48815 outer;
	final AudioItem item;

	Audio48815_TrackInfoFallbackRunnable(Audio48815 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows the dialog without track data: only title and description come from the
		// item.
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		// A null item throws here, after both pending references have already been cleared.
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
