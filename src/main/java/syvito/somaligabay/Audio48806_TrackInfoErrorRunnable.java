/*
 * Failure path of Audio48806's track info lookup. No track field of the activity is touched, so
 * those fields keep their previous values.
 */
package syvito.somaligabay;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info dialog.
 */
final class Audio48806_TrackInfoErrorRunnable implements Runnable {
  final Audio48806 this$0;

  Audio48806_TrackInfoErrorRunnable(final Audio48806 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
