/*
 * Hands a StreamInfoTask outcome for one AudioItem back to Audio60208: a ShoutcastInfo result goes
 * to loadTrackInfo with that item, and a failure may leave its html in lastBadHtml.
 */
package syvito.somaligabay;

final class Audio60208_StreamInfoCallback
	implements StreamInfoTask.ResultCallback
{
	final AudioItem item;
	final Audio60208 owner;


	Audio60208_StreamInfoCallback (Audio60208 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult (ShoutcastInfo shoutcastInfo)
	{
		owner.loadTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError (String html, int error)
	{
		// Only error codes -3 and -1 keep the returned html on the owner. Other errors are
		// ignored.
		if (error == -3 || error == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
