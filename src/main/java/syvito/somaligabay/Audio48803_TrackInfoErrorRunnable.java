/*
 * Failure path of Audio48803's track info lookup. Unlike the listener and the fallback, it calls
 * none of clearTrackInfo, applyTrackInfoValues or enableTrackInfoButtons.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio48803_TrackInfoErrorRunnable implements Runnable {
	Audio48803_TrackInfoErrorRunnable(Audio48803 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast in place of dialog 2.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio48803 audio;
}
