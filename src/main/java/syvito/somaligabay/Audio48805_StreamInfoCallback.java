/*
 * Passes the stream info outcome for one AudioItem to Audio48805. onResult calls the static
 * Audio48805.showTrackInfo with the activity and the item, and onError may keep the response text
 * in lastBadHtml.
 */
package syvito.somaligabay;

final class Audio48805_StreamInfoCallback implements StreamInfoTask.ResultCallback {
   final Audio48805 this$0;
   final AudioItem val$item;

   Audio48805_StreamInfoCallback(Audio48805 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      Audio48805.showTrackInfo(this.this$0, this.val$item, info);
   }

   @Override
   public final void onError(String lastResponse, int responseCode) {
      // Only codes -3 and -1 keep the response text in lastBadHtml. Other errors are ignored.
      if(responseCode == -3 || responseCode == -1) {
         this.this$0.lastBadHtml = lastResponse;
      }

   }
}
