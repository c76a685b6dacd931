/*
 * Failure path of a track-info lookup on Audio59104. The lookup task, the pending item and all
 * track-info fields are left as they were.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio59104_TrackInfoErrorRunnable implements Runnable {
    final Audio59104 outer;

    Audio59104_TrackInfoErrorRunnable(Audio59104 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a toast instead of dialog 2. 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
