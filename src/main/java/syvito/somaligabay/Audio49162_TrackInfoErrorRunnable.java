/*
 * Failure handler for Audio49162's track info request. trackInfoTask, trackInfoItem and
 * showingTrackInfo are left unchanged and no dialog is shown.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio49162_TrackInfoErrorRunnable implements Runnable
{
   final Audio49162 audio;

   Audio49162_TrackInfoErrorRunnable(final Audio49162 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      // A duration of 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
