/*
 * Runnable for the failure path of a track-info lookup in Audio60195; unlike the fallback and
 * listener, it leaves the track-info fields untouched and opens no dialog.
 */
package syvito.somaligabay;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports by toast that no track info could be fetched.
 */
final class Audio60195_TrackInfoErrorRunnable implements Runnable
{
	final Audio60195 audio;

	Audio60195_TrackInfoErrorRunnable(final Audio60195 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
