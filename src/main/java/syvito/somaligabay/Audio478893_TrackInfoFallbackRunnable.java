/*
 * Fallback for Audio478893 when no tags are available. It drops the task and the pending item,
 * fills the track info fields from the AudioItem and opens dialog 2.
 */
package syvito.somaligabay;

final class Audio478893_TrackInfoFallbackRunnable implements Runnable {
    final Audio478893 audio;
    final AudioItem item;
    
    Audio478893_TrackInfoFallbackRunnable(Audio478893 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
        
    }

    @Override
    public final void run() {
        // There is no track data here, so only the title and description are filled in and the
        // other fields are cleared before dialog 2 is shown.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zero makes dialog 2 open at the top of its text rather than at a previous item's scroll
        // offset.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
