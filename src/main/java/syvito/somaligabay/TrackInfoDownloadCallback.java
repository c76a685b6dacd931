/*
 * Passes a downloaded ShoutcastInfo for one track to the owner's showTrackInfo.
 */
package syvito.somaligabay;

final class TrackInfoDownloadCallback implements StreamInfoTask.ResultCallback {
  private final AudioItem track;
  private final Audio204066 owner;
  
  TrackInfoDownloadCallback(Audio204066 owner, AudioItem track) {
    this.owner = owner;
    this.track = track;
  }
  
  @Override
  public final void onResult(ShoutcastInfo result) {
    this.owner.showTrackInfo(this.track, result);
  }

  @Override
  public final void onError(String html, int badName) {
    // Only error codes -3 and -1 keep the returned html on the owner; any other code is dropped.
    if (badName == -3 || badName == -1)
    {
      this.owner.lastBadHtml = html;
    }
  }
}
