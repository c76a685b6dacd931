/*
 * Ties a stream info request to one AudioItem on Audio438051. A result goes to
 * Audio438051.access$2900 with that item, and onResponse keeps only the text of the two codes
 * tested below.
 */
package syvito.somaligabay;

final class Audio438051_StreamInfoCallback implements StreamInfoTask.ResultCallback {

    final Audio438051 owner;
    final AudioItem item;

    Audio438051_StreamInfoCallback(Audio438051 audio, AudioItem item1) {
        owner = audio;
        item = item1;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Audio438051.access$2900(owner, item, shoutcastInfo);
    }

    @Override
    public final void onResponse(String html, int response) {
        // Only response codes -3 and -1 keep the html in owner.lastHtml. Other codes leave it
        // unchanged.
        if (response == -3 || response == -1) {
            owner.lastHtml = html;
        }
    }
}
