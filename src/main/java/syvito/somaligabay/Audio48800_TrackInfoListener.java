/*
 * Finishes a track info lookup for one AudioItem on Audio48800. The result's tags, or blanks for a
 * null result, join the item's title and description in the activity's fields. Dialog 2 is opened
 * once they are all set.
 */
package syvito.somaligabay;

final class Audio48800_TrackInfoListener implements TrackInfoListener {

    final Audio48800 owner;
    final AudioItem item;

    Audio48800_TrackInfoListener(Audio48800 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        // The progress dialog is removed first so it is not left under the track info dialog.
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, so stream info from an earlier item does not show.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The scroll offset is reset before the dialog is shown so it opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are filled, whereas the fallback
        // runnable clears it first.
        owner.trackInfoItem = null;
        owner.showDialog(2);

    }
}
