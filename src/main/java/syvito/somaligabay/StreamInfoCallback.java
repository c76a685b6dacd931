/*
 * Passes a stream info lookup for one audio item back to its owner: results go to showTrackInfo,
 * and messages for error codes -3 and -1 go to lastTrackInfoHtml.
 */
package syvito.somaligabay;

final class StreamInfoCallback implements StreamInfoTask.ResultCallback
{
	final Audio48802 owner;
	final AudioItem item;
	
	StreamInfoCallback(Audio48802 aOwner, AudioItem aItem)
	{
		this.owner = aOwner;
		this.item = aItem;
	}

@Override
public final void onResult( ShoutcastInfo streamInfo )
{
	owner.showTrackInfo(item, streamInfo );
}

@Override
public final void onError( String s, int result )
{
	switch( result )
	{
		case -3:
		case -1:
			owner.lastTrackInfoHtml = s;
			break;
	}
}
}
