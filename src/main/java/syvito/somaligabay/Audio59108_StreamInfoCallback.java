/*
 * Routes the outcome of a stream-info request for one item back to the owning Audio59108. A result
 * goes to showTrackInfo, and certain error codes store their text in lastHtml.
 */
package syvito.somaligabay;

final class Audio59108_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
    final Audio59108 owner;
    final AudioItem item;

    Audio59108_StreamInfoCallback( final Audio59108 key, final AudioItem item )
    {
        this.owner = key;
        this.item = item;
    }

    @Override
    public final void onResult( final ShoutcastInfo song )
    {
        // The item stored at construction goes along with the result.
        owner.showTrackInfo( item, song );
    }

    @Override
    public final void onError( final String url, final int responseCode )
    {
        // Only response codes -1 and -3 record the URL. Other errors are ignored.
        if( responseCode == -3 || responseCode == -1 )
            owner.lastHtml = url;
    }
}
