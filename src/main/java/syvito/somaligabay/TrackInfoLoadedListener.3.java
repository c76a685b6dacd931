package syvito.somaligabay;

final class TrackInfoLoadedListener implements TrackInfoListener {

    private final Audio59225 outer;
    private final AudioItem localitem;

    TrackInfoLoadedListener(Audio59225 audio, AudioItem item) {
        outer = audio;
        localitem = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 shows.
        outer.removeDialog(3);
        outer.clearTrackInfoState();

        outer.trackInfoTitle = localitem.title;
        // Null track info gives empty fields, so no values from a previous item show.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = localitem.description;
        // Views are refreshed before the dialog opens, so it shows the new values.
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoLayout();
        outer.showDialog(2);
    }
}
