/*
 * Routes a StreamInfoTask outcome to Audio60195: a ShoutcastInfo result goes to showTrackInfoAsync
 * with the captured item, and a failure's html may be kept in lastHtml.
 */
package syvito.somaligabay;

/**
 * Result callback for a StreamInfoTask started for one AudioItem.
 */
final class Audio60195_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
	final AudioItem item;
	final Audio60195 audio;

	Audio60195_StreamInfoCallback(final Audio60195 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info)
	{
		// The item given at construction is passed on, so the result belongs to the entry that
		// asked for it.
		audio.showTrackInfoAsync(item, info);
	}

	@Override
	public final void onError(final String html, final int status)
	{
		// Only -3 and -1 keep the returned html in lastHtml. -2 and every other status discard it.
		switch (status)
		{
			case -3:
			case -1:
				audio.lastHtml = html;
				break;
			case -2:
			default:
				break;
		}
	}
}
