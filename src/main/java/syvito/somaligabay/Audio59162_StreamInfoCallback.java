/*
 * Passes the outcome of a stream-info request back to the outer Audio59162, pairing any result
 * with the item captured at construction.
 */
package syvito.somaligabay;

final class Audio59162_StreamInfoCallback
  implements StreamInfoTask.ResultCallback
{
  final Audio59162 activity;
  final AudioItem item;

  Audio59162_StreamInfoCallback(Audio59162 paramAudio59162, AudioItem paramAudioItem)
  {
    this.activity = paramAudio59162;
    this.item = paramAudioItem;
  }
  
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    // The result and its item reach loadTrackInfo together.
    this.activity.loadTrackInfo(this.item, paramShoutcastInfo);
  }
  
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastHtml. Any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastHtml = paramString;
    }
  }
}
