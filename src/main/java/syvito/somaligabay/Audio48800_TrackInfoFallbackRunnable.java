/*
 * Gives Audio48800 a track info dialog without tags. The task and item are cleared, artist, album,
 * year and shoutcast text are blanked, and the AudioItem's title and description are shown in
 * dialog 2 from its top.
 */
package syvito.somaligabay;

final class Audio48800_TrackInfoFallbackRunnable implements Runnable {

    final Audio48800 owner;
    final AudioItem item;

    Audio48800_TrackInfoFallbackRunnable(Audio48800 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void run() {
        // Dialog 3: fetching track info, dialog 2: track info
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
