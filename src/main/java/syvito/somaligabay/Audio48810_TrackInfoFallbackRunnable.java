/*
 * Fallback for Audio48810's track info display when no lookup result is used. It closes dialog 3,
 * clears metadataTask and pendingItem, fills the shared fields from the captured item with the
 * rest blanked, and requests dialog 2.
 */
package syvito.somaligabay;

/**
 * Shows only the item's own title and description, with every other field blank.
 */
final class Audio48810_TrackInfoFallbackRunnable implements Runnable
{
	final Audio48810 outer;
	final AudioItem item;

	Audio48810_TrackInfoFallbackRunnable(Audio48810 audio48810,AudioItem item)
	{
		outer = audio48810;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		// The pending item is cleared before the fields are filled, not after as in the listener.
		outer.pendingItem = null;
		// A null item throws here, after dialog 3 and both pending references have already been
		// cleared.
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
