/*
 * Runnable that shows dialog 2 for an item without fetched details. It closes dialog 3, clears the
 * loading state and prepares the dialog. It then fills only the title and description from the
 * item, refreshes the views and marks track info as showing.
 */
package syvito.somaligabay;

final
class TrackInfoFallback
  implements
    Runnable
  {
    final
    miniposerdemo owner;

    final
    AudioItem        item;

    TrackInfoFallback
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
    void run()
      {
        owner.removeDialog
          (
            3
          );

        miniposerdemo
          .clearLoadingState
            (
              owner
            );

        miniposerdemo
          .prepareTrackInfoDialog
            (
              owner
            );

        owner.trackTitle
          = item.title;

        // Artist, album, year and Shoutcast are blanked so that no earlier track's values remain.
        owner.trackArtist
          = "";

        owner.trackAlbum
          = "";

        owner.trackYear
          = "";

        owner.trackShoutcast
          = "";

        owner.trackDescription
          = item.description;

        miniposerdemo
          .updateTrackInfoViews
            (
              owner
            );

        owner.showingTrackInfo
          = true;

        owner.showDialog
          (
            2
          );
      }
  }
