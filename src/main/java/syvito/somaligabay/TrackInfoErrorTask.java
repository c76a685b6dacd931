/*
 * Runnable that dismisses dialog 3 on the given Audio48809 and shows a long toast saying track
 * info is unavailable.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio48809 outer;
    TrackInfoErrorTask(Audio48809 outer) {
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
