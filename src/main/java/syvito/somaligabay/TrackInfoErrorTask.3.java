package syvito.somaligabay;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class TrackInfoErrorTask implements Runnable {

    @Override
    public final void run() {
        // Only dialog 3 is removed. No track info dialog is shown on failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio544956 owner;
    TrackInfoErrorTask(final Audio544956 owner) {
        this.owner = owner;
    }
}
