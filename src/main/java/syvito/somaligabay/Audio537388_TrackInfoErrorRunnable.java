/*
 * Failure handler for Audio537388's track info request. pendingTask, pendingItem and
 * showingTrackInfo keep their values, and dialog 2 is not opened.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio537388_TrackInfoErrorRunnable implements Runnable {
	/*package*/Audio537388_TrackInfoErrorRunnable(Audio537388 audio) {
		this.audio = audio;
	}

	final /*package*/Audio537388 audio;

	@Override
	public final void run() {
		// Dialog 3 is removed as in the other callbacks, then the failure is shown as a long
		// toast.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
