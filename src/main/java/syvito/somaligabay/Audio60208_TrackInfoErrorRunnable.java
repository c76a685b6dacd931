/*
 * Runnable for a failed track-info lookup in Audio60208; unlike the fallback and listener, it sets
 * no track-info fields and opens no dialog.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio60208_TrackInfoErrorRunnable
	implements Runnable
{
	final Audio60208 owner;


	Audio60208_TrackInfoErrorRunnable (Audio60208 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run ()
	{
		// Dialog 3 is removed, then the failure is shown as a long toast.
		owner.removeDialog (3);
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
	}
}
