/*
 * Carries the owning Audio204064 and one AudioItem into a stream info request. onResult can then
 * reach onTrackInfoLoaded with the item that started the request, and onError can store the
 * returned text.
 */
package syvito.somaligabay;

/**
 * Forwards a track info result to the activity for the item given at construction.
 */
final class Audio204064_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	
	final Audio204064 activity;
	final AudioItem item;

	Audio204064_StreamInfoCallback(Audio204064 audio204064, AudioItem audioItem) {
		activity = audio204064;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo track) {
		activity.onTrackInfoLoaded(item, track);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors do
		// nothing.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
	
}
