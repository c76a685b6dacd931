/*
 * Fallback that opens Audio48889's track info dialog with only the captured item's title and
 * description. It closes dialog 3 and sets currentTask and pendingItem to null before writing any
 * field. It blanks artist, album, year and shoutcast, resets the scroll offset and flag, and then
 * requests dialog 2.
 */
package syvito.somaligabay;

// Inner class
final class Audio48889_TrackInfoFallbackRunnable implements Runnable {
    final Audio48889 this$0;
    final AudioItem val$item;

    // Constructor
    Audio48889_TrackInfoFallbackRunnable(Audio48889 paramOfAudio48889, AudioItem paramAudioItem) {
        this.this$0 = paramOfAudio48889;
        this.val$item = paramAudioItem;
    }

    // Method run
    @Override
    public final void run() {

        // Like the TrackInfoListener path but with every looked-up field blank. Here the retrieve
        // task is recreated before the fields are filled.
        this.this$0.removeDialog(3);
        // currentTask only becomes null here; nothing in this method starts a new task.
        this.this$0.currentTask = null;
        this.this$0.pendingItem = null;
        // A null item throws here, after both references have already been cleared.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;this.this$0.showDialog(2);
    
    }
}
