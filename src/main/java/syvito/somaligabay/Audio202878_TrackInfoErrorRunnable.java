/*
 * Failure path of a track info lookup on Audio202878: it closes the waiting dialog 3 and reports
 * the failure with a long toast.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio202878_TrackInfoErrorRunnable implements Runnable {
    final Audio202878 outer;

    Audio202878_TrackInfoErrorRunnable(Audio202878 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Unlike the success paths, no track fields change and dialog 2 is not shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
