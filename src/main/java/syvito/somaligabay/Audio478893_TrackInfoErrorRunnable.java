/*
 * Failure path of Audio478893's track info lookup. No track field, task or pending item changes,
 * so only the dialogs and a toast react.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio478893_TrackInfoErrorRunnable implements Runnable {
    final Audio478893 audio;
    
    Audio478893_TrackInfoErrorRunnable(Audio478893 audio) {
        this.audio = audio;        
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
