/*
 * Passes a successful stream-info result, together with the item, to the activity's showTrackInfo;
 * onError shows nothing and at most stores the page.
 */
package syvito.somaligabay;

final class TrackInfoLoadCallback implements StreamInfoTask.ResultCallback {
	final Audio49097 outer;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio49097 o,final AudioItem i) {
		outer=o;
		item=i;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		outer.showTrackInfo(item,result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only these two error codes keep the returned page
		if (error == -3 || error == -1) {
			outer.lastPageHtml=html;
		}
	}
}
