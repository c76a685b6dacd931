/*
 * Runnable that moves the given Audio59225 from dialog 3 to dialog 2, first clearing its pending
 * task and item and resetting its track-info fields. Title and description come from the item, the
 * other text fields are blanked, and scroll resets to zero.
 */
package syvito.somaligabay;

final class ShowDefaultTrackInfoTask implements Runnable {

    private final Audio59225 outer;
    private final AudioItem localitem;

    ShowDefaultTrackInfoTask(Audio59225 audio, AudioItem item) {
        outer = audio;
        localitem = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = localitem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = localitem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
