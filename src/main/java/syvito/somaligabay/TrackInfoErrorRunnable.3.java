package syvito.somaligabay;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio48804 outer;

	TrackInfoErrorRunnable(Audio48804 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a toast; no track info dialog opens.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
