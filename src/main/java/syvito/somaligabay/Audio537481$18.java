package syvito.somaligabay;

final class Audio537481$18 implements Runnable {
    final Audio537481 outer;
    final AudioItem item;

    Audio537481$18(Audio537481 audio537481, AudioItem audioItem) {
        outer = audio537481;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same fields as the track-info listener, but with every detail blank except
        // title and description.
        outer.removeDialog(3);
        outer.stopRefreshSpinner();
        // Here the display is reset before the fields are assigned, while the listener resets it
        // after updating the views.
        outer.resetTrackInfoDisplay();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
