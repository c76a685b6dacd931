/*
 * Bridges a stream info lookup for one captured AudioItem back to Audio48815. Results go to
 * showTrackInfo together with that item, and errors only ever touch lastStatusHtml.
 */
package syvito.somaligabay;

final class Audio48815_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	final Audio48815 outer;
	final AudioItem item;

	Audio48815_StreamInfoCallback(Audio48815 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo streamInfo) {
		outer.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String statusHtml, int statusCode) {
		// Only codes -3 and -1 keep the status HTML; other errors are ignored.
		if (statusCode == -3
				|| statusCode == -1) {
			// Each matching error replaces the earlier value, so onError(page, -3) after
			// onError(old, -1) leaves page.
			outer.lastStatusHtml = statusHtml;
		}
	}
}
