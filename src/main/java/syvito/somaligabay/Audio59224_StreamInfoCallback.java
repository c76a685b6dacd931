/*
 * Carries the outcome of a stream-info request back to the outer Audio59224. A result goes to
 * loadTrackInfo with the item captured here, and onError only ever touches lastBadHtml.
 */
package syvito.somaligabay;

final class Audio59224_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
  final Audio59224 audio;
  final AudioItem item;

  Audio59224_StreamInfoCallback(Audio59224 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.audio.loadTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only codes -3 and -1 keep the response text in lastBadHtml; other errors are dropped.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = response;
  }
}
