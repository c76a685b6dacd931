/*
 * Robolectric tests for the Audio49162 screen. The first test checks the row titles and that a
 * click plays the track. The second stubs tags for the remote track's exact address in the shadow
 * metadata retriever and then opens track info through the row's context menu. The checks read the
 * newest dialog's views and show which fields come from tags and which come from the screen's own
 * data.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio49162Test {

    /**
     * Must match the address behind row 1 exactly, because the shadow retriever looks up stubbed
     * metadata by the data source string.
     */
    private static final String REMOTE = "http://localhost:8765/remote_tone.ogg";

    private final ScreenTestSupport<Audio49162> support =
            new ScreenTestSupport<>(Audio49162.class, Audio49162_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio49162 screen = support.open().get();
        assertEquals("Poem Two", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Remote Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Poem Two", support.audioService.getCurrentItem().title);
    }

    /** Track info of a remote file shows its tags; the tag title replaces the list title. */
    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        Audio49162 screen = support.open().get();
        DataSource source = DataSource.toDataSource(REMOTE);
        // Only the title and year get tags here; the description asserted below has no tag, so it
        // must come from somewhere other than the retriever.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        screen.onContextItemSelected(ScreenTestSupport.menuItem(
                ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 1)), 6));
        support.run();

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The tag title "Tagged Tone" is expected in place of the row's list title "Remote Tone".
        assertEquals("Tagged Tone", ScreenTestSupport.text(dialog, R.id.title_text));
        assertEquals("2021", ScreenTestSupport.text(dialog, R.id.year_text));
        assertEquals("A tone served over HTTP.", ScreenTestSupport.text(dialog, R.id.description_text));
    }
}
