/*
 * Runs when Audio48800's track info lookup fails. Unlike in the fallback runnable, the task and
 * item fields are left as they were.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio48800_TrackInfoErrorRunnable implements Runnable {

    final Audio48800 owner;

    Audio48800_TrackInfoErrorRunnable(Audio48800 o) {
        owner = o;
    }

    @Override
    public final void run() {
        // Dialog 3: fetching track info
        owner.removeDialog(3);
        // On failure, only a message is shown and the track info dialog stays closed.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
