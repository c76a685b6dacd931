/*
 * Robolectric tests for the Audio59104 screen. One test checks titles and playback through the
 * shared helper. The other stubs a tag title for descriptor-opened assets, opens track info on row
 * 0, and checks which title the dialog shows and that the description is present.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio59104Test {

    private ScreenTestSupport<Audio59104> support;
    private Audio59104 screen;

    @Before
    public void openFromLauncher() {
        support = new ScreenTestSupport<>(Audio59104.class, Audio59104_PlaylistManager.class);
        screen = support.open().get();
    }

    @Test
    public void listsItsTitlesAndPlaysATrack() {
        support.assertListsTitlesAndPlays(screen, R.array.Audio59104_track_titles, 1);
    }

    @Test
    public void trackInfoOfAReadableAssetShowsItsTitleAndDescription() {
        // Routes every descriptor-opened asset to the single key "asset" that the tag below is
        // stubbed for.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // This tag title differs from the "Kept Poem" the dialog is expected to show, so on this
        // screen the tag must not replace the title.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Kept Poem, read aloud");

        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 0)), 6));
        support.run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Kept Poem", text(info, R.id.title_text));
        assertEquals("A short spoken poem.", text(info, R.id.description_text));
    }
}
