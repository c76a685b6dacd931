/*
 * Track info listener for Audio48811 that turns a lookup result for one captured AudioItem into
 * the shared trackInfo fields and then shows dialog 2. Title and description always come from the
 * item. Artist, album and year come from the result or are set to empty strings, and the shoutcast
 * field is always blank.
 */
package syvito.somaligabay;

// Anonymous inner class that implements the TrackInfoListener interface and will set the dialog text
final class Audio48811_TrackInfoListener implements syvito.somaligabay.TrackInfoListener
{
// Constructor
	Audio48811_TrackInfoListener(final Audio48811 parent, final AudioItem item)
	{
		owner = parent;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final syvito.somaligabay.TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown. The task is cleared here and the pending
		// item just before the dialog.
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of keeping values from an earlier
		// track.
		if (result != null)
		{
			// The result's fields are copied without checks, so a null artist, album or year
			// inside a non-null result ends up in the outer fields.
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// The flag is set only after the scroll position is reset.
		owner.showingTrackInfo = true;
		// The fallback clears this same field before any text is written; both paths leave it null
		// by the time dialog 2 is requested.
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}


// Instance variables
	final Audio48811 owner;
	final syvito.somaligabay.AudioItem item;
}
