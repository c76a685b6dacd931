/*
 * Fills the owning activity's track-info fields from a fetched TrackInfo, or with empty strings
 * when it is null, then replaces dialog 3 with dialog 2. Title and description always come from
 * the audio item, and the stream field is always cleared.
 */
package syvito.somaligabay;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio49097 outer;
	final AudioItem item;

	TrackInfoDialogListener(final Audio49097 o,final AudioItem i) {
		outer=o;
		item=i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast="";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
