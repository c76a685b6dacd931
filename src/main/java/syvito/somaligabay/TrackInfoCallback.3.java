/*
 * Handles a TrackInfoListener result for one AudioItem. It closes dialog 3 and clears the owner's
 * loading state. It then copies the item's title and description and the info's artist, album and
 * year into the owner's track fields. Finally it refreshes the views and shows dialog 2.
 */
package syvito.somaligabay;

final
class TrackInfoCallback
  implements
    TrackInfoListener
  {
    final
    miniposerdemo owner;

    final
    AudioItem        item;

    TrackInfoCallback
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
    void onTrackInfo(final TrackInfo info)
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

        owner.trackTitle
          = item.title;

        // A null info blanks artist, album and year with empty strings, so values left from an
        // earlier track are not kept.
        if (info != null)
          {
            owner.trackArtist
              = info.artist;

            owner.trackAlbum
              = info.album;

            owner.trackYear
              = info.year;
          }
     else
          {
            owner.trackArtist
              = "";

            owner.trackAlbum
              = "";

            owner.trackYear
              = "";
          }

        // This listener supplies no Shoutcast value, so the field is always cleared.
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

        miniposerdemo
          .prepareTrackInfoDialog
            (
              owner
            );

        owner.showDialog
          (
            2
          );
      }
  }
