/*
 * Unlike the fallback and the listener, it leaves metadataTask, pendingItem and showingTrackInfo
 * untouched and never opens dialog 2.
 */
package syvito.somaligabay;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Audio48810_TrackInfoErrorRunnable implements Runnable
{
	final Audio48810 outer;

	Audio48810_TrackInfoErrorRunnable(Audio48810 audio48810)
	{
		outer = audio48810;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer,R.string.unable_to_get_track_info,1).show();
	}
}
