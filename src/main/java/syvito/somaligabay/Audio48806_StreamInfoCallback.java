/*
 * Binds one AudioItem to a stream info request on Audio48806. A result goes to onMetadataFetched
 * with that item, and onError keeps the message only for the codes tested below.
 */
package syvito.somaligabay;

/**
 * Result callback for one audio item's stream info request.
 */
final class Audio48806_StreamInfoCallback implements StreamInfoTask.ResultCallback {
  final Audio48806 this$0;
  final AudioItem val$audioItem;

  Audio48806_StreamInfoCallback(final Audio48806 this$0, final AudioItem val$audioItem) {
    this.this$0 = this$0;
    this.val$audioItem = val$audioItem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info) {
    this.this$0.onMetadataFetched(val$audioItem, info);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store the message as now-playing text; other codes are ignored.
    if (code == -3 || code == -1) {
      this.this$0.lastNowPlayingText = message;
    }
  }
}
