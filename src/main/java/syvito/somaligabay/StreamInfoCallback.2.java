package syvito.somaligabay;

final class StreamInfoCallback implements
	StreamInfoTask.ResultCallback {
	final Audio48804 outer;
	final AudioItem item;

	StreamInfoCallback(
		Audio48804 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		outer.showTrackInfo(
			item, info);
	}

	@Override
	public final void onResponse(String response, int responseCode) {
		// Only responses with codes -3 or -1 are kept in lastBadHtml; others are dropped.
		if (responseCode == -3 || responseCode == -1) {
			outer.lastBadHtml = response;
		}
	}
}
