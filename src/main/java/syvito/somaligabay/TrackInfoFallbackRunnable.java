/*
 * Shows dialog 2 with only the item's title and description, clearing the artist, album, year and
 * stream fields, after removing dialog 3 and dropping the pending task and item.
 */
package syvito.somaligabay;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio49097 outer;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio49097 o,final AudioItem i) {
		outer=o;
		item=i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
