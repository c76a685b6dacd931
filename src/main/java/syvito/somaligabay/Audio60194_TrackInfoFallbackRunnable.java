/*
 * Runnable that opens dialog 2 of Audio60194 for one AudioItem with only its title and
 * description, first closing dialog 3 and clearing metadataTask and pendingItem.
 */
package syvito.somaligabay;

final class Audio60194_TrackInfoFallbackRunnable implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;

        activity.trackInfoTitle = item.title;
        // The other fields are blanked so the details of an earlier item do not remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zero scroll makes the dialog open at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }

    final Audio60194 activity;
    final AudioItem item;

    Audio60194_TrackInfoFallbackRunnable(Audio60194 audio60194, AudioItem audioItem) {
        activity = audio60194;
        item = audioItem;
    }
}
