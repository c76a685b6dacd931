/*
 * Failure path of a track-info lookup on Audio59224. Dialog 3 closes, a long toast appears, and no
 * track-info field changes.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio59224_TrackInfoErrorRunnable implements Runnable
{
  final Audio59224 audio;

  Audio59224_TrackInfoErrorRunnable(Audio59224 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
