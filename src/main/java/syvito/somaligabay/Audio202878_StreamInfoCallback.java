/*
 * Binds one AudioItem to a stream info request for Audio202878. A result is passed to
 * showTrackInfo together with that item, so a late answer is still shown for the item that asked
 * for it. An error only records its message, as described below.
 */
package syvito.somaligabay;

final class Audio202878_StreamInfoCallback implements StreamInfoTask.ResultCallback {
        final Audio202878 outer;
        final AudioItem item;
        
        Audio202878_StreamInfoCallback(Audio202878 audio, AudioItem audioitem) {
        	outer = audio;
        	item = audioitem;
        }
    
		@Override
        public final void onResult(ShoutcastInfo result) {
            outer.showTrackInfo(item, result);
        }
        
		@Override
        public final void onError(String message, int responseCode) {
        	// Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped
        	// silently.
        	if (responseCode == -3 ||
        			responseCode == -1) {
                outer.lastBadHtml = message;
        	}
        }
        
    }
