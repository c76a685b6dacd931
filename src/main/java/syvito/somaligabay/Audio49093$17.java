package syvito.somaligabay;

/**
 * Fills the track info fields from the metadata, or blanks them when it is null. It then removes
 * dialog 3 and shows dialog 2.
 */
final class Audio49093$17
    implements TrackMetadataListener
{

    Audio49093$17(Audio49093 audio49093, AudioItem audioitem)
    {
        outer = audio49093;
        item = audioitem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        Audio49093.clearTrackInfoLoading(outer);
        // Title and description always come from the item, not from the metadata.
        outer.trackInfoTitle = item.title;
        if(metadata != null)
        {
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
        Audio49093.updateTrackInfoDisplay(outer);
        outer.showingTrackInfo = true;
        Audio49093.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }

    final Audio49093 outer;
    final AudioItem item;
}
