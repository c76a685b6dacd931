package syvito.somaligabay;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio49097 outer;

	TrackInfoErrorRunnable(final Audio49097 o) {
		outer=o;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
