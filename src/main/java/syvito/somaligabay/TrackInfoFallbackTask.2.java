package syvito.somaligabay;

/**
 * Shows dialog 2 with only the item's title and description; all other track info fields are
 * empty.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio537498 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio537498 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        // Here the view is refreshed before the fields are set.
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
