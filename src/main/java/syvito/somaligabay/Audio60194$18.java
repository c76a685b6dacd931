package syvito.somaligabay;

final class Audio60194$18 implements Runnable {

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshSpinner();
        activity.refreshAdapter();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }

    final Audio60194 activity;
    final AudioItem item;

    Audio60194$18(Audio60194 audio60194, AudioItem audioItem) {
        activity = audio60194;
        item = audioItem;
    }
}
