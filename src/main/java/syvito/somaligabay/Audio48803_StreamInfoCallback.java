/*
 * Hands the stream info outcome for one AudioItem to Audio48803. Results go to
 * showShoutcastTrackInfo, and onStatus may keep the text in lastTrackInfoHtml.
 */
package syvito.somaligabay;

final class Audio48803_StreamInfoCallback implements StreamInfoTask.ResultCallback {
	Audio48803_StreamInfoCallback(Audio48803 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		audio.showShoutcastTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String str, int code) {
		// Only codes -3 and -1 keep the string; every other status is ignored.
		if (code == -3 || code == -1) {
			audio.lastTrackInfoHtml = str;
		}
	}


	final Audio48803 audio;
	final AudioItem item;

}
