/*
 * Robolectric tests drive the Audio60194 screen through a ScreenTestSupport built from the screen
 * class and its Audio60194_PlaylistManager, which also exposes the audio service the screen
 * controls. One test checks both list rows and that clicking the first row starts it playing. The
 * other serves a status page over HTTP, selects an item from the live row's context menu and reads
 * the dialog that opens.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio60194Test {

    private final ScreenTestSupport<Audio60194> support =
            new ScreenTestSupport<>(Audio60194.class, Audio60194_PlaylistManager.class);
    /**
     * Only the status-page test sets this. Each test runs on a fresh instance, so in the other
     * test it stays null and stopServer skips it.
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
        Audio60194 screen = support.open().get();
        assertEquals("Evening Poem", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Evening Live", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Evening Poem", support.audioService.getCurrentItem().title);
    }

    /** Track info on the live stream reads the server's status page and shows the song and status. */
    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusPage() throws Exception {
        server = ScreenTestSupport.serve("/7.html", "<html><body>5,1,10,100,4,128,Evening Song</body></html>");
        Audio60194 screen = support.open().get();

        // Calls onContextItemSelected directly, passing the item that menuItem finds for 6 in the
        // context menu of row 1, the live row, instead of clicking through a shown menu.
        screen.onContextItemSelected(ScreenTestSupport.menuItem(
                ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 1)), 6));
        support.run();

        // The dialog content is reached through its scroll view and then its root view, so both
        // text fields can be looked up from that one view.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView();
        assertTrue(ScreenTestSupport.text(info, R.id.title_text).endsWith("Evening Song"));
        assertTrue(ScreenTestSupport.text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }
}
