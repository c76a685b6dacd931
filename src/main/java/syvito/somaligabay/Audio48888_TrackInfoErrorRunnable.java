/*
 * Failure handler for Audio48888's track info request. It does not clear metadataTask or
 * pendingItem, does not set showingTrackInfo and does not open dialog 2.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio48888_TrackInfoErrorRunnable implements Runnable {

	final Audio48888 this$0;

	/**
	 * Removes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio48888_TrackInfoErrorRunnable(Audio48888 audio48888) {
		this$0 = audio48888;
	}
}
