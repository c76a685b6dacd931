/*
 * Listener for the track info lookup on one AudioItem in Audio49093, writing its outcome into the
 * shared fields. trackInfoTask is cleared first and pendingTrack last, right before showDialog(2),
 * and the shoutcast field is always left empty.
 */
package syvito.somaligabay;

/**
 * Fills the track info fields from the metadata, or blanks them when it is null. It then removes
 * dialog 3 and shows dialog 2.
 */
final class Audio49093_TrackInfoListener
    implements TrackInfoListener
{

    Audio49093_TrackInfoListener(Audio49093 audio49093, AudioItem audioitem)
    {
        outer = audio49093;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Title and description always come from the item, not from the metadata.
        outer.trackInfoTitle = item.title;
        if(metadata != null)
        {
            // A non-null result is copied as it is, so null fields inside it reach the outer
            // fields.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset starts at 0 for every item, whatever the earlier item left there.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrack = null;
        outer.showDialog(2);
    }

    final Audio49093 outer;
    final AudioItem item;
}
