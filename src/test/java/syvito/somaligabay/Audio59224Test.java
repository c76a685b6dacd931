/*
 * Robolectric tests drive the Audio59224 screen against a local HTTP server that serves an M3U
 * playlist at /list.m3u. Each test opens the screen through ScreenTestSupport, then clicks a row
 * or picks a menu item. It then calls support.run() so the queued work finishes before the
 * asserts. The tests expect row 0 to be "Tone" and the served tracks from row 1 on. The served
 * text is read from the list field, so a test can change it before asking for a refresh.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio59224Test {

    private final ScreenTestSupport<Audio59224> support =
            new ScreenTestSupport<>(Audio59224.class, Audio59224_PlaylistManager.class);
    private HttpServer server;
    /**
     * Volatile because the server's thread reads this value while the test thread may assign it.
     * The default serves one entry, titled Served One, at one.ogg.
     */
    private volatile String list = "#EXTM3U\n#EXTINF:5,Served One\nhttp://localhost:8765/one.ogg\n";

    /** Serves the screen's playlist entry, an M3U file whose content a test may change. */
    @Before
    public void serveThePlaylist() throws Exception {
        server = ScreenTestSupport.serve("/list.m3u", () -> list);
    }

    @After
    public void stopServing() {
        // A delay of zero stops the server at once.
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherExpandsItsPlaylistAndPlaysAServedTrack() {
        Audio59224 screen = support.open().get();
        assertEquals("Tone", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Served One", text(row(screen, 1), R.id.audio_list_row_title));

        row(screen, 1).performClick();
        // Lets the work queued by the click run, so playback has started before the checks.
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("http://localhost:8765/one.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Served One", text(screen, R.id.track_title));
    }

    @Test
    public void refreshFromTheMenuExpandsTheServedPlaylistAgain() {
        Audio59224 screen = support.open().get();
        // Swapped after the screen has already shown Served One, so rows 1 and 2 can only show
        // these titles if the refresh fetched the playlist again.
        list = "#EXTM3U\n#EXTINF:5,Served Two\nhttp://localhost:8765/two.ogg\n"
                + "#EXTINF:5,Served Three\nhttp://localhost:8765/three.ogg\n";

        shadowOf(screen).clickMenuItem(R.id.refresh);
        support.run();
        assertEquals("Served Two", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Served Three", text(row(screen, 2), R.id.audio_list_row_title));
    }

    @Test
    public void trackInfoOfATrackTheServerLacksSaysSoAndClosesTheProgress() {
        Audio59224 screen = support.open().get();
        // The retriever fails on a URL the server does not serve.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://localhost:8765/one.ogg"), new IllegalArgumentException());

        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 1)), Menu.FIRST + 5));
        support.run();

        // After the failed lookup, no dialog with id 3 may remain, and the latest toast must carry
        // the failure text.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
