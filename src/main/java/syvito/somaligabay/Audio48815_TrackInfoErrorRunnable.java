/*
 * Failure handler for Audio48815's track info request that shows a long toast. pendingTask,
 * pendingItem and showingTrackInfo are left untouched.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio48815_TrackInfoErrorRunnable implements Runnable {
	final Audio48815 outer;

	Audio48815_TrackInfoErrorRunnable(Audio48815 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// On failure dialog 3 is removed and no track info dialog is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
