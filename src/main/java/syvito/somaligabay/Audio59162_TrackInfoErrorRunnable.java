/*
 * Failure path of a track-info lookup on Audio59162. It closes dialog 3 and shows a long toast,
 * leaving currentTask, pendingItem and the track-info fields alone.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio59162_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio59162 activity;

  Audio59162_TrackInfoErrorRunnable(Audio59162 paramAudio59162)
  {
    this.activity = paramAudio59162;
  }
  
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
