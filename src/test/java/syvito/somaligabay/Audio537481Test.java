/*
 * Robolectric tests for the Audio537481 screen. One test checks the titles and playback through
 * the shared helper. The other opens track info for an asset row and reads the title and
 * description from the newest dialog's scroll view.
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
public class Audio537481Test {

    private ScreenTestSupport<Audio537481> support;
    private Audio537481 screen;

    @Before
    public void openFromLauncher() {
        support = new ScreenTestSupport<>(Audio537481.class, Audio537481_PlaylistManager.class);
        screen = support.open().get();
    }

    @Test
    public void listsItsTitlesAndPlaysATrack() {
        support.assertListsTitlesAndPlays(screen, R.array.Audio537481_track_titles, 1);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        // No tags are stubbed in this test, so the expected title and description cannot come from
        // the shadow metadata retriever.
        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 1)), 6));
        support.run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("First Reading", text(info, R.id.title_text));
        assertEquals("A short spoken poem.", text(info, R.id.description_text));
    }
}
