/*
 * Receives a track-info lookup result for one item, copies it into the outer Audio537421's
 * track-info fields, then opens dialog 2. The item captured at construction supplies title and
 * description, and artist, album and year come from the result.
 * Audio537421_TrackInfoFallbackRunnable writes the same fields when there is no result.
 */
package syvito.somaligabay;

final class Audio537421_TrackInfoListener
    implements TrackInfoListener
{

    final Audio537421 outer;
    final AudioItem item;

    Audio537421_TrackInfoListener(Audio537421 audio537421, AudioItem audioitem)
    {
        outer = audio537421;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        outer.removeDialog(3);
        // The lookup has delivered, so its task reference is dropped.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // With no track info, the fields are blanked so values from an earlier item are not shown.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared for this item, whatever the lookup returned.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared only after every field and the flag are set, right before dialog 2 opens.
        outer.pendingTrackInfo = null;
        outer.showDialog(2);
    }
}
