package syvito.somaligabay;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackTask implements Runnable {

    @Override
    public final void run() {
        // Unlike TrackInfoCallback, this prepares the dialog before the fields are filled.
        // updateTrackInfoViews then pushes the values.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio544956 owner;
    final AudioItem item;
    TrackInfoFallbackTask(final Audio544956 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
