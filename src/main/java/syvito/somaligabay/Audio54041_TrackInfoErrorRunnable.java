/*
 * Failure path of a track-info lookup on Audio54041. Dialog 3 is closed and a long toast is shown,
 * while the metadata task and all track-info fields stay as they were.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio54041_TrackInfoErrorRunnable
implements Runnable {
    final Audio54041 outer;

    Audio54041_TrackInfoErrorRunnable(Audio54041 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
