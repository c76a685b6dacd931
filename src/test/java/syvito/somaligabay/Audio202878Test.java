/*
 * Robolectric tests for the Audio202878 screen. One taps a row and checks the audio service. The
 * other serves a fake status page from a local HttpServer and checks that the live stream's track
 * info dialog shows it.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio202878Test {

    private final ScreenTestSupport<Audio202878> support =
            new ScreenTestSupport<>(Audio202878.class, Audio202878_PlaylistManager.class);
    /**
     * Started only by the status page test, and stopped after each test so its port is freed.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio202878 screen = support.open().get();
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Live Radio", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Poem Two", support.audioService.getCurrentItem().title);
    }

    /** Track info of the live stream reads the server's status page into the info dialog. */
    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        // The body parses to 3 current listeners, status 1 (online), 10 peak, 100 max, 2 unique,
        // 128 kbps and the song Morning News.
        server = ScreenTestSupport.serve("/7.html", "<html><body>3,1,10,100,2,128,Morning News</body></html>");
        Audio202878 screen = support.open().get();

        Menu menu = ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 2));
        // Item 6 of row 2's context menu is the one this test uses for track info.
        screen.onContextItemSelected(ScreenTestSupport.menuItem(menu, 6));
        support.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        String newLine = System.getProperty("line.separator");
        // The title view holds the track title, a blank line and the song title from the page.
        assertEquals("Live Radio" + newLine + newLine + "Morning News", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(
                "Stream is online" + newLine + "Current listeners: 3 (2 unique)"));
    }

    /**
     * Finds the view inside the dialog's window.
     */
    private static String text(Dialog dialog, int id) {
        return ScreenTestSupport.text(dialog.getWindow().getDecorView(), id);
    }
}
