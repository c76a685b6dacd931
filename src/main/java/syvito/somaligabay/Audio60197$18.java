package syvito.somaligabay;

final class Audio60197$18 implements Runnable {

    final Audio60197 outer;
    final AudioItem item;

    Audio60197$18(final Audio60197 audio60197, final AudioItem audioitem) {
        outer = audio60197;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This path has no track lookup, so every field except title and description is blank.
        outer.removeDialog(3);

        // Clear the values of the track info views
        outer.clearTrackInfo();

        // Prepare the track info dialog
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The fields are filled after prepare, so this call is what pushes them to the views
        // before showing.
        outer.updateTrackInfoViews();

        // Show the dialog
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
