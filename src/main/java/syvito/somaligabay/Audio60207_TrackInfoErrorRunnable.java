/*
 * Runnable for a failed track-info lookup in Audio60207: it closes dialog 3 and reports the
 * failure by toast, leaving the track-info fields untouched.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio60207_TrackInfoErrorRunnable implements Runnable {

	final Audio60207 this$0;

	Audio60207_TrackInfoErrorRunnable(final Audio60207 audio60140) {
		this.this$0 = audio60140;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, 1).show();
	}
};
