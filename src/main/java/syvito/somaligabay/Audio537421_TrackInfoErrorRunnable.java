/*
 * Closes dialog 3 on the outer Audio537421 and shows a long toast that track info was unavailable.
 * No track-info field changes, and dialog 2 is not opened.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio537421_TrackInfoErrorRunnable
    implements Runnable
{

    final Audio537421 outer;

    Audio537421_TrackInfoErrorRunnable(Audio537421 audio537421)
    {
        outer = audio537421;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
