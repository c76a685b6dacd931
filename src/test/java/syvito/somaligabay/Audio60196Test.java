/*
 * Robolectric tests for the Audio60196 screen, whose playlist entry is an M3U list served over
 * HTTP. The list is served before each test and the server is stopped after it. The opening test
 * checks that the served entries show after the screen's own first row and that clicking that row
 * plays it. The refresh test swaps the served list and checks that refresh reloads it.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio60196Test {

    private final ScreenTestSupport<Audio60196> support =
            new ScreenTestSupport<>(Audio60196.class, Audio60196_PlaylistManager.class);
    private HttpServer server;

    /** The playlist entry is an M3U list served on this machine. */
    @Before
    public void serveTheList() throws Exception {
        // Two #EXTINF entries whose titles the screen shows, so Served Two lands at row 2, after
        // Opening Poem at row 0.
        server = ScreenTestSupport.serve("/list.m3u", "#EXTM3U\n#EXTINF:3,Served One\nhttp://localhost:8765/one.ogg\n"
                + "#EXTINF:3,Served Two\nhttp://localhost:8765/two.ogg\n");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherListsTheExpandedTracksAndPlaysOne() {
        Audio60196 screen = support.open().get();
        assertEquals("Opening Poem", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Served Two", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Opening Poem", support.audioService.getCurrentItem().title);
    }

    /** The refresh menu item fetches the served list again and shows what it now holds. */
    @Test
    public void refreshFetchesTheListAgain() throws Exception {
        Audio60196 screen = support.open().get();
        // The old server is stopped before a new one takes the same path, so the next fetch can
        // read only the new single-entry list.
        server.stop(0);
        server = ScreenTestSupport.serve("/list.m3u", "#EXTINF:3,Served Three\nhttp://localhost:8765/three.ogg\n");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.run();

        // Row 1 is the first entry after the screen's own row 0, and it now holds the only track
        // of the new list.
        assertEquals("Served Three", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));
    }
}
