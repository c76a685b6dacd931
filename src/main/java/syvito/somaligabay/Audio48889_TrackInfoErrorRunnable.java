/*
 * Error handler for Audio48889's track info request, using the Audio48889 instance as the toast's
 * Context. currentTask, pendingItem and showingTrackInfo keep their values, and dialog 2 is not
 * opened.
 */
package syvito.somaligabay;

import android.widget.Toast;

// Inner class
final class Audio48889_TrackInfoErrorRunnable implements Runnable {
    final Audio48889 this$0;

    Audio48889_TrackInfoErrorRunnable(Audio48889 paramAudio48889) {
        this.this$0 = paramAudio48889;
    }

    @Override
    public final void run() {

        // Closes dialog 3 and reports the failure with a long toast.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
    }
}
