/*
 * Handles a failed track info lookup on Audio204064 by replacing the waiting dialog with a
 * message.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio204064_TrackInfoErrorRunnable implements Runnable {
	
	final Audio204064 activity;

	Audio204064_TrackInfoErrorRunnable(Audio204064 audio204064) {
		activity = audio204064;
	}

	/**
	 * Removes dialog 3 and shows a toast; the activity's track info fields are left unchanged.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
