/*
 * Forwards a StreamInfoTask outcome for one AudioItem to Audio60207: a ShoutcastInfo result opens
 * the track-info dialog through showTrackInfoDialog, and a failure's response body may be kept in
 * lastBadHtml.
 */
package syvito.somaligabay;

final class Audio60207_StreamInfoCallback implements StreamInfoTask.ResultCallback {

	final Audio60207 this$0;
	final AudioItem item;

	Audio60207_StreamInfoCallback(Audio60207 audio60140,
			AudioItem audioitem) {
		this.this$0 = audio60140;
		item = audioitem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		this.this$0.showTrackInfoDialog(this.item, info);
	}

	@Override
	public final void onError(String responseBody, int statusCode) {
		// Only status codes -3 and -1 keep the response body in lastBadHtml; other codes leave it
		// as it was.
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = responseBody;
		}
	}
};
