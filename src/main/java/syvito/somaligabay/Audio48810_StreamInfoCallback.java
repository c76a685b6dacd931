/*
 * Routes a stream info lookup for one captured AudioItem back to Audio48810. A result goes
 * unchanged, null included, to showTrackInfo together with that item, and an error can only touch
 * lastErrorHtml.
 */
package syvito.somaligabay;

/**
 * Feeds stream info results for one item back into Audio48810.
 */
final class Audio48810_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
	final Audio48810 outer;
	final AudioItem item;

	Audio48810_StreamInfoCallback(Audio48810 audio48810,AudioItem item)
	{
		outer = audio48810;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastinfo)
	{
		outer.showTrackInfo(item,shoutcastinfo);
	}

	/**
	 * Example: onError(page, -1) replaces any earlier lastErrorHtml with page, even when page is
	 * null, while onError(page, -2) leaves it as it was.
	 */
	@Override
	public final void onError(String s,int i)
	{
		// Only codes -3 and -1 keep their message in lastErrorHtml; any other error code is
		// dropped.
		if (i == -3 || i == -1)
			outer.lastErrorHtml = s;
	}
}
