package syvito.somaligabay;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user track info could not be loaded.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio59225 outer;

    TrackInfoErrorTask(Audio59225 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
