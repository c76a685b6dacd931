package syvito.somaligabay;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast instead of track info.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio537498 activity;

    TrackInfoErrorTask(Audio537498 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
