package syvito.somaligabay;

final class Audio59108$18 implements Runnable
{
    final Audio59108 owner;
    final AudioItem item;

    Audio59108$18( final Audio59108 key, final AudioItem item )
    {
        this.owner = key;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog( 3 );

        owner.prepareTrackInfo();

        // The reset happens before the fields are filled, so it cannot clear them. Only title and
        // description come from the item.
        owner.resetTrackInfoState();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoText();

        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
    }
}
