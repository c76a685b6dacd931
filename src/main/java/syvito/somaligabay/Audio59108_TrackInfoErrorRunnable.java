/*
 * Failure path of a track-info lookup on Audio59108. Unlike the fallback runnable, it leaves
 * infoTask, pendingItem and every track-info field untouched.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio59108_TrackInfoErrorRunnable implements Runnable
{
    final Audio59108 owner;

    Audio59108_TrackInfoErrorRunnable( final Audio59108 key )
    {
        this.owner = key;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and no track info dialog is shown. Only the toast reports the
        // failure.
        owner.removeDialog( 3 );

        Toast.makeText( owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG ).show();
    }
}
