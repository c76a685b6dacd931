/*
 * Routes a stream info lookup for one captured AudioItem back to Audio49162. onResult calls
 * showTrackInfo with that item and the result, and onError may store the returned HTML in
 * lastBadHtml.
 */
package syvito.somaligabay;

final class Audio49162_StreamInfoCallback implements StreamInfoTask.ResultCallback
{
   final Audio49162 audio;
   final AudioItem item;

   Audio49162_StreamInfoCallback(final Audio49162 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(final ShoutcastInfo info)
   {
      this.audio.showTrackInfo(this.item, info);
   }

   /**
    * Example: onError(page, -1) overwrites any earlier lastBadHtml with page, while onError(page,
    * 5) does nothing.
    */
   @Override
   public final void onError(final String html, final int code)
   {
      // The HTML is kept only for error codes -3 and -1. Other codes are ignored.
      if ((code == -3) || (code == -1))
         this.audio.lastBadHtml = html;
   }
}
