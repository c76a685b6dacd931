/*
 * Error path for Audio48811's track info request, which shows unable_to_get_track_info as a long
 * toast. metadataTask and pendingTrackItem also keep their values.
 */
package syvito.somaligabay;

import android.widget.Toast;

// Anonymous inner class that just displays an error message
final class Audio48811_TrackInfoErrorRunnable implements Runnable
{
// Constructor
	Audio48811_TrackInfoErrorRunnable(final Audio48811 parent)
	{
		owner = parent;
	}


	@SuppressWarnings("deprecation")
	@Override
	public final void run()
	{
		// Only removes dialog 3 and shows a long toast. No track info dialog is opened and
		// showingTrackInfo is not changed.
		owner.removeDialog(3);
		// owner is passed as the Context that the toast needs.
		Toast.makeText(owner, syvito.somaligabay.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


// Instance variables
	final Audio48811 owner;
}
