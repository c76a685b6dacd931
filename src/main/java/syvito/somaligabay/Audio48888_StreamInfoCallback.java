/*
 * Callback for a stream info lookup on one AudioItem in Audio48888.
 */
package syvito.somaligabay;

/**
 * Shows stream info for one item and records status text for selected error codes.
 */
final class Audio48888_StreamInfoCallback implements StreamInfoTask.ResultCallback {

	final Audio48888 this$0;

	final AudioItem val$item;

	@Override
	public final void onResult(ShoutcastInfo info) {
		// info is passed on without a null check, so a null result reaches showTrackInfo as it is.
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String status, int errorCode) {
		// Only codes -3 and -1 store the status text; all other codes are ignored.
		if (errorCode == -3 || errorCode == -1) this$0.lastBadHtml = status;
	}

	Audio48888_StreamInfoCallback(Audio48888 audio48888, AudioItem audioitem) {
		this$0 = audio48888;
		val$item = audioitem;
	}
}
