/*
 * Robolectric tests for the Audio48804 screen, which lists two bundled poems and a live stream.
 * The first test plays a poem. The second serves a stream status page over local HTTP only while
 * the lookup runs. It then checks that track info for the stream shows the song title and the
 * listener figures parsed from that page.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio48804Test {

    private final ScreenTestSupport<Audio48804> support =
            new ScreenTestSupport<>(Audio48804.class, Audio48804_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio48804 screen = support.open().get();
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Live Radio", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Poem Two", support.audioService.getCurrentItem().title);
        assertEquals("Poem Two", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // The status page is one comma list. By the assertions below, its first field, 12, and its
        // fifth field, 8, become the current and unique listener counts, and its last field is the
        // song.
        HttpServer server = ScreenTestSupport.serve("/7.html", "<html><body>12,1,30,100,8,128,Night Song</body></html>");
        try {
            Audio48804 screen = support.open().get();
            screen.onContextItemSelected(menuItem(contextMenu(row(screen, 2)), 6));
            support.run();
        } finally {
            server.stop(0);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The title area joins the row title and the song with an empty line between them.
        assertEquals("Live Radio" + System.lineSeparator() + System.lineSeparator() + "Night Song",
                text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).contains("Current listeners: 12 (8 unique)"));
    }
}
