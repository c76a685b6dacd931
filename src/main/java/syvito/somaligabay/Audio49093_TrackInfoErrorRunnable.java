/*
 * Failure handler for Audio49093's track info request. trackInfoTask, pendingTrack and
 * showingTrackInfo keep their values and no dialog is opened, so only dialog 3 goes away.
 */
package syvito.somaligabay;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of track info.
 */
final class Audio49093_TrackInfoErrorRunnable
    implements Runnable
{

    Audio49093_TrackInfoErrorRunnable(Audio49093 audio49093)
    {
        outer = audio49093;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio49093 outer;
}
