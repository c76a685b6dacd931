/*
 * Returns the outcome of a stream-info request to the outer Audio59159. onInfo passes the result
 * and the captured item to the static Audio59159.showTrackInfo, and onError may keep the message.
 */
package syvito.somaligabay;

final class Audio59159_StreamInfoCallback implements ShoutcastInfoRequest.ResultCallback {

	final Audio59159 audio;
	final AudioItem item;

	Audio59159_StreamInfoCallback(Audio59159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		// This is a static helper, and the outer object goes in as its first argument.
		Audio59159.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep their message; any other code leaves infoErrorMessage
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			audio.infoErrorMessage = message;
		}
	}
}
