/*
 * Fallback run on Audio49093 when track info is shown without lookup data. Dialog 3 is closed,
 * trackInfoTask and pendingTrack are set to null before any text is written, the fields are filled
 * from the captured item, and dialog 2 is requested.
 */
package syvito.somaligabay;

/**
 * Shows dialog 2 for the item with only its title and description. The artist, album, year and
 * Shoutcast fields are cleared.
 */
final class Audio49093_TrackInfoFallbackRunnable
    implements Runnable
{

    Audio49093_TrackInfoFallbackRunnable(Audio49093 audio49093, AudioItem audioitem)
    {
        outer = audio49093;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        // A null item throws here, after both references have already been cleared.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio49093 outer;
    final AudioItem item;
}
