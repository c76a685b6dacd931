/*
 * Runnable that removes the owner's dialog 3 and shows a toast saying track info could not be
 * fetched.
 */
package syvito.somaligabay;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  private final Audio204066 owner;
  TrackInfoErrorRunnable(Audio204066 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
