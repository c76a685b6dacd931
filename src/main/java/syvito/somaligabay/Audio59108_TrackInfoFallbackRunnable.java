/*
 * Opens dialog 2 on the owning Audio59108 for an item without a lookup result. It writes the same
 * track-info fields as Audio59108_TrackInfoListener, with artist, album, year and shoutcast blank.
 */
package syvito.somaligabay;

final class Audio59108_TrackInfoFallbackRunnable implements Runnable
{
    final Audio59108 owner;
    final AudioItem item;

    Audio59108_TrackInfoFallbackRunnable( final Audio59108 key, final AudioItem item )
    {
        this.owner = key;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );

        // No lookup is outstanding from this point on.
        owner.infoTask = null;

        // The pending item is cleared before the fields are filled. Only title and
        // description come from the item.
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Scroll offset goes back to 0 for the new content.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
