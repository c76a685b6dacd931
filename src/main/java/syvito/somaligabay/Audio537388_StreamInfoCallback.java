/*
 * Callback tying a stream info lookup to one AudioItem in Audio537388. Results go with that item
 * to showTrackInfo, and errors may leave the server's page in lastBadHtml.
 */
package syvito.somaligabay;

final class Audio537388_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	/*package*/ Audio537388_StreamInfoCallback(Audio537388 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final /*package*/Audio537388 audio;
	final /*package*/AudioItem item;

	@Override
	public final void onResult(ShoutcastInfo info) {
		// info is not checked, so a null result is forwarded as it is.
		this.audio.showTrackInfo(this.item, info);
	}

	/**
	 * Only codes -3 and -1 keep the server's page. Other failures leave lastBadHtml as it was.
	 */
	@Override
	public final void onError(String htmlResult, int exception) {
		// for these error codes, remember the HTML page we got
		// from the server (if any) in "lastBadHtml"
		if (exception == -3
				|| exception == -1)
		{
			// Whatever htmlResult holds, null included, replaces the earlier page.
			this.audio.lastBadHtml = htmlResult;
		}
	}
}
