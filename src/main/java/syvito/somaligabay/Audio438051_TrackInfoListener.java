/*
 * Takes the tag lookup result for one AudioItem on Audio438051 and turns it into the track info
 * fields that dialog 2 shows. The title and description always come from the item, and the tags
 * only when a TrackInfo arrived.
 */
package syvito.somaligabay;

final class Audio438051_TrackInfoListener implements TrackInfoListener {

    final Audio438051 owner;
    final AudioItem item;

    Audio438051_TrackInfoListener(Audio438051 audio, AudioItem item1) {
        owner = audio;
        item = item1;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio438051.access$4600(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens dialog 2, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every result, so stream text from an earlier item never carries over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio438051.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio438051.access$4800(owner);
        owner.showDialog(2);
    }
}
