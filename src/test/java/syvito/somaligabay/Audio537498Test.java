/*
 * Robolectric tests for the Audio537498 screen, whose playlist entry is an M3U file served over
 * HTTP before the screen opens. The list must show the screen's fixed first row followed by the
 * served tracks' EXTINF titles. A Refresh from the menu must fetch the file again and replace the
 * old expansion. The server started in setUp is stopped after each test.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio537498Test {

    private ScreenTestSupport<Audio537498> support;
    private Audio537498 screen;
    private HttpServer server;
    /** The served M3U list: the screen's playlist entry expands to these tracks. */
    private volatile String list = "#EXTM3U\n#EXTINF:5,Served One\nhttp://localhost:8765/one.ogg\n"
            + "#EXTINF:5,Served Two\nhttp://localhost:8765/two.ogg\n";

    @Before
    public void openFromLauncher() throws Exception {
        // The supplier reads list on every request, so when the refresh test reassigns the field,
        // the second fetch returns the new content.
        server = ScreenTestSupport.serve("/list.m3u", () -> list);
        support = new ScreenTestSupport<>(Audio537498.class, Audio537498_PlaylistManager.class);
        screen = support.open().get();
    }

    @After
    public void stopServer() {
        // Skips the stop when setUp failed before server was assigned.
        if (server != null) {
            server.stop(0);
        }
    }

    private void assertRows(String... titles) {
        // Compares the adapter's item count first, so rows left over from an earlier expansion
        // fail the test rather than passing unnoticed.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.audio_list_row_title));
        }
    }

    @Test
    public void listsTheExpandedTitlesAndPlaysATrack() {
        // Row 0 is the screen's own entry; the two rows after it come from the EXTINF titles of
        // the served M3U file.
        assertRows("Opening Reading", "Served One", "Served Two");
        row(screen, 0).performClick();
        support.run();
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
        assertEquals("Opening Reading", text(screen, R.id.track_title));
    }

    @Test
    public void refreshExpandsTheServedListAgain() {
        list = "#EXTM3U\n#EXTINF:5,Served Three\nhttp://localhost:8765/three.ogg\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.run();
        // "Served One" and "Served Two" are gone and only "Served Three" follows the fixed row, so
        // refresh replaces the expansion rather than appending to it.
        assertRows("Opening Reading", "Served Three");
    }
}
