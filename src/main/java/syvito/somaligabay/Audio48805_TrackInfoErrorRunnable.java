/*
 * Failure path of Audio48805's track info lookup. It calls none of the static helpers that the
 * listener and the fallback use, so the track fields stay as they were.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class Audio48805_TrackInfoErrorRunnable implements Runnable {
   final Audio48805 this$0;

   Audio48805_TrackInfoErrorRunnable(Audio48805 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
