/*
 * Track info listener for Audio48889 that handles the result of a lookup for one captured
 * AudioItem. It fills title and description from the item and artist, album and year from the
 * result. It empties the shoutcast field, resets the scroll offset and flag, clears pendingItem
 * and requests dialog 2.
 */
package syvito.somaligabay;

// Inner class
final class Audio48889_TrackInfoListener implements TrackInfoListener {
    final Audio48889 this$0;
    final AudioItem val$item;

    // Constructor
    Audio48889_TrackInfoListener(Audio48889 paramOfAudio48889, AudioItem paramAudioItem) {
        this.this$0 = paramOfAudio48889;
        this.val$item = paramAudioItem;
    }

    // Method onTrackInfo
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Closes dialog 3 and cancels the retrieve task before filling the fields and showing
        // dialog 2.
        this.this$0.removeDialog(3);
        // currentTask is only set to null; no method is called on it here.
        this.this$0.currentTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            // A non-null result is copied as it is, so null fields inside it are passed on
            // unchanged.
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result blanks these fields rather than keeping the previous track's values.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, even when trackInfo is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        // pendingItem is cleared last here, while the fallback clears it before filling any field;
        // both leave it null when dialog 2 is requested.
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
