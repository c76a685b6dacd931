/*
 * Receives the track-info result for one item, fills the owning Audio59108's track-info fields and
 * opens dialog 2. The item captured at construction supplies title and description, and the result
 * supplies artist, album and year. The shoutcast field is always blanked on this path.
 */
package syvito.somaligabay;

final class Audio59108_TrackInfoListener implements TrackInfoListener
{
    final Audio59108 owner;
    final AudioItem item;

    Audio59108_TrackInfoListener( final Audio59108 key, final AudioItem item )
    {
        this.owner = key;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo track )
    {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before
        // the scroll offset is reset, so the dialog opens on this item at the top.
        owner.removeDialog( 3 );

        // The lookup has delivered, so infoTask is dropped.
        owner.infoTask = null;

        // Title comes from the item even when the result is null.
        owner.trackInfoTitle = item.title;

        if( track != null )
        {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        }
        else
        {
            // A null track still shows the dialog, with empty artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        // Here the pending item is cleared after the fields are filled, unlike the Runnable variant.
        owner.pendingItem = null;

        owner.showDialog( 2 );
    }
}
