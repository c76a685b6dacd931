/*
 * Completion listener for a track info lookup on one AudioItem in Audio48810. It clears
 * metadataTask, copies the item's title and description and the result's artist, album and year
 * into the shared fields, resets the scroll offset and flag, clears pendingItem, and only then
 * requests dialog 2.
 */
package syvito.somaligabay;

/**
 * Fills the track info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Audio48810_TrackInfoListener implements TrackInfoListener
{
	final Audio48810 outer;
	final AudioItem item;

	Audio48810_TrackInfoListener(Audio48810 audio48810,AudioItem item)
	{
		outer = audio48810;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// Without track info the fields are set to empty strings so values from an earlier item
		// are not shown.
		if (trackinfo != null)
		{
			// A non-null result is copied as it is, so any null field inside it is passed through
			// to the outer fields.
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared here, since this listener has no shoutcast data.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
