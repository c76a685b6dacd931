/*
 * Runnable that stands in for a track-info result in Audio60195, closing dialog 3 and clearing
 * pendingTask and pendingItem before it fills the fields from the item alone.
 */
package syvito.somaligabay;

/**
 * Fills the same fields as Audio60195_TrackInfoListener does for null info, leaving only title and description,
 * then shows dialog 2.
 */
final class Audio60195_TrackInfoFallbackRunnable implements Runnable
{
	final AudioItem item;
	final Audio60195 audio;

	Audio60195_TrackInfoFallbackRunnable(final Audio60195 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Zero scroll makes dialog 2 open at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
    	// showDialog(2) runs last, so the dialog reads fields that are already set.
    	audio.showDialog(2);
	}
}
