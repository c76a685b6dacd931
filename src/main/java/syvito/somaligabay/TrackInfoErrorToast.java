/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info text,
 * using the owner as the Context.
 */
package syvito.somaligabay;

import android.widget.Toast;

final
class TrackInfoErrorToast
  implements
    Runnable
  {
    final
    miniposerdemo owner;

    TrackInfoErrorToast
      (
        final miniposerdemo owner
      )
      {
        this.owner
          = owner;
      }

    @Override
    public final
    void run()
      {
        owner.removeDialog
          (
            3
          );

        Toast.makeText
            (
              owner,
              R.string.unable_to_get_track_info,
              Toast.LENGTH_LONG
            )
          .show();
      }
  }
