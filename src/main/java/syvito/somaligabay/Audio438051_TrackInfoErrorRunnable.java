/*
 * Failure path of a track info lookup on Audio438051: dialog 3 is closed, a long toast reports the
 * failure, and no track info field changes.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio438051_TrackInfoErrorRunnable implements Runnable {

    final Audio438051 owner;

    Audio438051_TrackInfoErrorRunnable(Audio438051 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
