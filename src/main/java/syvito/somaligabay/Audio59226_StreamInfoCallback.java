/*
 * Relays a StreamInfoTask result for one AudioItem to the owning Audio59226 through
 * onTrackInfoReady, and on failure may keep the returned HTML in lastBad7Html.
 */
package syvito.somaligabay;

final class Audio59226_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
	final Audio59226 owner;
	final AudioItem item;
	
	Audio59226_StreamInfoCallback(Audio59226 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo)
	{
		// The item captured at construction is passed along, so the owner can match the Shoutcast
		// info to its entry.
		owner.onTrackInfoReady(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML on the owner; others are dropped.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBad7Html = html;
	}
}
