/*
 * Failure path of a track-info lookup on Audio59159. No info field is written and dialog 2 is not
 * opened.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio59159_TrackInfoErrorRunnable  implements Runnable {

    final Audio59159 audio;

    Audio59159_TrackInfoErrorRunnable(Audio59159 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay open once the failure toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
