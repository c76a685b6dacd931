/*
 * Runnable for a failed track-info lookup in Audio60197, the counterpart of the fallback and
 * listener runnables; it leaves the track-info fields and infoTask untouched.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio60197_TrackInfoErrorRunnable implements Runnable {

    final Audio60197 outer;

    Audio60197_TrackInfoErrorRunnable(final Audio60197 audio60197) {
        outer = audio60197;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and only a toast is shown. No track info dialog opens on failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
