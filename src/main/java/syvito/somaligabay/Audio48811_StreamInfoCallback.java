/*
 * Routes the outcome of a stream info lookup for one captured AudioItem back to Audio48811.
 * Results go to loadTrackInfo, and the two listed error codes update lastBadHtml.
 */
package syvito.somaligabay;

// Inner class that implements the ResultCallback interface
final class Audio48811_StreamInfoCallback implements syvito.somaligabay.StreamInfoTask.ResultCallback
{
// Constructor
	Audio48811_StreamInfoCallback(final Audio48811 parent, final AudioItem item)
	{
		// owner and item are final and are set only here, so each callback stays bound to the
		// Audio48811 instance and the item it was created with.
		owner = parent;
		this.item = item;
	}


// Method of the ResultCallback interface
	@Override
	public final void onResult(syvito.somaligabay.ShoutcastInfo result)
	{
		// Hands back the item this callback was created for, so results stay tied to their own
		// item.
		owner.loadTrackInfo(item, result);
	}


// Method of the ResultCallback interface
	@Override
	public final void onError(final String html, final int error)
	{
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Other errors are dropped and nothing
		// is shown to the user.
		if ((error == -3) || (error == -1))
		{
			// A later -3 or -1 error overwrites the stored value, so only the most recent page is
			// kept, and a null html is stored as null.
			owner.lastBadHtml = html;
		}
	}


// Instance variables
	final Audio48811 owner;
	final syvito.somaligabay.AudioItem item;
}
