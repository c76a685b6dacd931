/*
 * Robolectric tests for the Audio48802 screen, whose data holds a bundled poem followed by a
 * playlist entry. That entry is fetched from a local HTTP server and expanded into the tracks it
 * lists. The server runs for each test and is stopped afterwards. The tests check the expanded
 * rows, play a served track through the service, and open track info for the bundled poem.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio48802Test {

    private final ScreenTestSupport<Audio48802> support =
            new ScreenTestSupport<>(Audio48802.class, Audio48802_PlaylistManager.class);
    private HttpServer server;

    /** Serves the playlist entry of the screen's data, an M3U file of two remote tracks. */
    @Before
    public void serveThePlaylist() throws Exception {
        // The entries here are absolute URLs, so they reach the service unchanged, and the EXTINF
        // titles become the row titles.
        server = ScreenTestSupport.serve("/list.m3u", "#EXTM3U\n#EXTINF:5,Served One\nhttp://localhost:8765/one.ogg\n"
                + "#EXTINF:5,Served Two\nhttp://localhost:8765/two.ogg\n");
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherExpandsItsPlaylistAndPlaysAServedTrack() {
        Audio48802 screen = support.open().get();
        // The list entry is replaced by its two served tracks, giving three rows in this order.
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Served One", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Served Two", text(row(screen, 2), R.id.audio_list_row_title));

        // Playing the third row must start two.ogg and put its EXTINF title in the title area.
        row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("http://localhost:8765/two.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Served Two", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        Audio48802 screen = support.open().get();
        // This selects the info entry of the bundled poem's context menu; the dialog's views are
        // then read through its decor view.
        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 0)), 6));
        support.run();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Poem One", text(info, R.id.title_text));
        assertEquals("A short spoken poem.", text(info, R.id.description_text));
    }
}
