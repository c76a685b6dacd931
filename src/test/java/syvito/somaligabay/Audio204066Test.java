/*
 * Robolectric tests for the Audio204066 screen, which lists bundled tracks only, so no server is
 * needed. One test plays a row and reads the service's current item. The other opens a row's
 * context menu, picks the entry that shows track info, and reads the title and description from
 * the dialog that appears.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio204066Test {

    private final ScreenTestSupport<Audio204066> support =
            new ScreenTestSupport<>(Audio204066.class, Audio204066_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio204066 screen = support.open().get();
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        // Clicking the last of the listed rows must hand that track to the service and start it.
        ScreenTestSupport.row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }

    /** Track info of an asset opens the info dialog with the track's title and description. */
    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        Audio204066 screen = support.open().get();

        // contextMenu builds the long-press menu of the second row, Poem Two.
        Menu menu = ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 1));
        // The selection goes straight to the activity; run() then drains the work that fills and
        // shows the info dialog.
        screen.onContextItemSelected(ScreenTestSupport.menuItem(menu, 6));
        support.run();

        // getLatestDialog returns the most recently created dialog, so nothing else may open a
        // dialog between the selection and this read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Poem Two", ScreenTestSupport.text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Another short spoken poem.",
                ScreenTestSupport.text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
