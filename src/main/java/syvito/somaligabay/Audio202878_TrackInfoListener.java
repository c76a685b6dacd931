/*
 * Receives the tag lookup result for one AudioItem on Audio202878. It copies the item's title and
 * description, plus any tags, into the activity's track info fields and opens dialog 2 in place of
 * the waiting dialog 3.
 */
package syvito.somaligabay;

final class Audio202878_TrackInfoListener implements TrackInfoListener {
        final Audio202878 outer;
        final AudioItem item;
        
        Audio202878_TrackInfoListener(Audio202878 audio, AudioItem audioitem) {
            outer = audio;
            item = audioitem;
        }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The fields are set before the scroll reset and showDialog(2), so the dialog shows
        // this item's values.
        outer.removeDialog(3);
        // The finished task is cleared at once, while pendingItem is cleared only after the fields
        // are set.
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year rather than null. The shoutcast field is
        // always cleared.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Zero opens the new item's text at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;

        outer.showDialog(2);
    }
}
