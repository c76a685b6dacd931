/*
 * Takes the TrackInfo found for one AudioItem, fills the track-info fields of Audio60194 and then
 * replaces dialog 3 with dialog 2. Title and description always come from the item; artist, album
 * and year come from the lookup when there is one.
 */
package syvito.somaligabay;

final class Audio60194_TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field has been filled.
        activity.removeDialog(3);
        // metadataTask is cleared because the lookup has delivered its result.
        activity.metadataTask = null;

        activity.trackInfoTitle = item.title;

        // A null trackInfo blanks artist, album and year so earlier values are not shown.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zero scroll makes dialog 2 open at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;

        activity.showDialog(2);
    }

    final Audio60194 activity;
    final AudioItem item;

    Audio60194_TrackInfoListener(Audio60194 audio60194, AudioItem audioItem) {
        activity = audio60194;
        item = audioItem;
    }
}
