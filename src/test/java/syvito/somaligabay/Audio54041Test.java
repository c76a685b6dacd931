/*
 * Robolectric tests for the Audio54041 screen. One test checks titles and playback through the
 * shared helper. The other opens track info for row 2 and reads the title and description from the
 * newest dialog.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio54041Test {

    private ScreenTestSupport<Audio54041> support;
    private Audio54041 screen;

    @Before
    public void openFromLauncher() {
        support = new ScreenTestSupport<>(Audio54041.class, Audio54041_PlaylistManager.class);
        screen = support.open().get();
    }

    @Test
    public void listsItsTitlesAndPlaysATrack() {
        support.assertListsTitlesAndPlays(screen, R.array.Audio54041_track_titles, 1);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        // No tags are stubbed, so the expected "Piece Three" and its description cannot come from
        // the shadow metadata retriever.
        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 2)), 6));
        support.run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Piece Three", text(info, R.id.title_text));
        assertEquals("A plain test tone.", text(info, R.id.description_text));
    }
}
