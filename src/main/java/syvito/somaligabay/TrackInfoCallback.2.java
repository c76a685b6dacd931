package syvito.somaligabay;

/**
 * Fills in and shows the track info dialog once track info has been fetched.
 */
final class TrackInfoCallback implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. When trackInfo is null, artist, album and
        // year are set to empty strings and the item's own title and description are still shown.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio544956 owner;
    final AudioItem item;
    TrackInfoCallback(final Audio544956 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
