/*
 * Failure path of a track-info lookup on Audio537481. It closes dialog 3, shows a long toast, and
 * leaves every track-info field and dialog 2 alone.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio537481_TrackInfoErrorRunnable implements Runnable {
    final Audio537481 outer;

    Audio537481_TrackInfoErrorRunnable(Audio537481 audio537481) {
        outer = audio537481;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
