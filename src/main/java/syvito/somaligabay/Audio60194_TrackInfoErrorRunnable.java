/*
 * Runnable that closes dialog 3 of Audio60194 and shows a long toast saying the track info could
 * not be fetched; it opens no info dialog.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio60194_TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio60194 activity;

    Audio60194_TrackInfoErrorRunnable(Audio60194 audio60194) {
        activity = audio60194;
    }
}
