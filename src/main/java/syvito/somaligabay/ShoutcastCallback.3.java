/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. A result is passed, together with
 * the owner and the item, to miniposerdemo.onTrackInfoReady. An error stores its message in
 * owner.lastFetchedHtml only when the status is -3 or -1.
 */
package syvito.somaligabay;

final
class ShoutcastCallback
  implements
    StreamInfoTask.ResultCallback
  {
    final
    miniposerdemo owner;

    final
    AudioItem        item;

    ShoutcastCallback
      (
        final miniposerdemo owner,
        final AudioItem        item
      )
      {
        this.owner
          = owner;

        this.item
          = item;
      }

    @Override
    public final
    void onResult(final ShoutcastInfo result)
      {
        miniposerdemo
          .onTrackInfoReady
            (
              owner,
              item,
              result
            );
      }

    @Override
    public final
    void onError
      (
        final String  message,
        final int     status
      )
      {
        // Any other status is ignored, so lastFetchedHtml keeps whatever it held before.
        if (    status
                  == -3
              ||
                status
                  == -1
           )
          {
            owner.lastFetchedHtml
              = message;
          }
      }
  }
