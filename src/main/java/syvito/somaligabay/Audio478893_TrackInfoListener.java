/*
 * Completes a track info lookup on Audio478893 for one AudioItem. It closes the waiting dialog,
 * clears the finished task, copies the item's text and any tags into the activity's fields, and
 * shows dialog 2.
 */
package syvito.somaligabay;

final class Audio478893_TrackInfoListener implements TrackInfoListener   {
    final Audio478893 audio;
    final AudioItem item;
    
    Audio478893_TrackInfoListener(Audio478893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
        
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo, such as the one AssetInfoTask passes when its retriever fails, still
        // opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        // All fields are set before this call, so the dialog reads this item's values.
        audio.showDialog(2);
    }
}
