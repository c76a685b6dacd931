/*
 * Runnable for a failed track-info lookup in Audio60196: it closes dialog 3 and shows a toast,
 * leaves the track-info fields as they were and opens no dialog.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio60196_TrackInfoErrorRunnable implements Runnable {
    final Audio60196 this$0;

    Audio60196_TrackInfoErrorRunnable(final Audio60196 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
