/*
 * Shows dialog 2 for an AudioItem of Audio438051 using only the item's title and description.
 * Artist, album, year and shoutcast text are blanked once the waiting dialog 3 has closed.
 */
package syvito.somaligabay;

/**
 * Same result as a null trackInfo in Audio438051_TrackInfoListener, except that access$4800 runs before the
 * fields are set rather than after.
 */
final class Audio438051_TrackInfoFallbackRunnable implements Runnable {

    final Audio438051 owner;
    final AudioItem item;

    Audio438051_TrackInfoFallbackRunnable(Audio438051 audio, AudioItem item1) {
        owner = audio;
        item = item1;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio438051.access$4600(owner);
        Audio438051.access$4800(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // As in the listener, this runs after every field is set, and showingTrackInfo is raised
        // before dialog 2 opens.
        Audio438051.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
