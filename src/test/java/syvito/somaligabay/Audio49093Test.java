/*
 * Robolectric tests for the Audio49093 screen, built on a ScreenTestSupport made from the screen
 * class and its playlist manager class. One test checks the row titles and that clicking a row
 * makes the shared audio service play that track. The other makes tag reading fail and expects a
 * toast instead of an info dialog. After each action the test calls support.run(), so the work
 * that action queued has finished before the assertions read state.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio49093Test {

    private final ScreenTestSupport<Audio49093> support =
            new ScreenTestSupport<>(Audio49093.class, Audio49093_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio49093 screen = support.open().get();
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }

    /** When the tags of an asset cannot be read, this screen shows a toast instead of the dialog. */
    @Test
    public void unreadableTagsGiveAToastAndNoInfoDialog() {
        Audio49093 screen = support.open().get();
        // Maps every asset opened by file descriptor to the one key "asset", so the exception
        // stubbed below applies to whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Makes the shadow retriever throw IllegalArgumentException when that source is set, which
        // is the failure that must produce the toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());

        // Selects item 6 of row 1's context menu, which the assertions expect to lead to the track
        // info path.
        screen.onContextItemSelected(ScreenTestSupport.menuItem(
                ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 1)), 6));
        support.run();

        assertEquals(screen.getString(R.string.unable_to_get_track_metadata), ShadowToast.getTextOfLatestToast());
        // No shown dialog may contain a title_text view; when no dialog was shown at all, the loop
        // passes without checking anything.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertNull(dialog.findViewById(R.id.title_text));
        }
    }
}
