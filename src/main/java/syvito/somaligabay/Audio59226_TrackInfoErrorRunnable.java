/*
 * Runnable that ends a failed track-info lookup on Audio59226: it closes dialog 3 and shows a long
 * toast, and opens no info dialog in its place.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio59226_TrackInfoErrorRunnable implements Runnable
{
	final Audio59226 owner;
	
	Audio59226_TrackInfoErrorRunnable(Audio59226 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is closed and a long error toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
