/*
 * Robolectric tests for the Audio48888 screen, whose rows are a bundled poem and a live stream. A
 * local HTTP server serves the stream's status page for every test. The first test plays the poem.
 * The second opens track info for the stream and checks that the song and the bitrate read from
 * the status page appear in the dialog.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio48888Test {

    private final ScreenTestSupport<Audio48888> support =
            new ScreenTestSupport<>(Audio48888.class, Audio48888_PlaylistManager.class);
    private HttpServer server;

    /** The stream server's status page. */
    @Before
    public void serveTheStatusPage() throws Exception {
        // By the assertions below, the last field of this comma list is the song shown under the
        // title, and the sixth field, 128, is the bitrate shown in the details.
        server = ScreenTestSupport.serve("/7.html", "<html><body>3,1,5,100,2,128,Artist - Song</body></html>");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio48888 screen = support.open().get();
        assertEquals("Poem Two", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Live Radio", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Poem Two", support.audioService.getCurrentItem().title);
    }

    /** Track info of the live stream shows the song and the listener figures of its status page. */
    @Test
    public void trackInfoOfTheStreamShowsItsStatusPage() {
        Audio48888 screen = support.open().get();
        // This selects the info entry of the stream row's context menu; run() lets the status page
        // be fetched and parsed.
        screen.onContextItemSelected(ScreenTestSupport.menuItem(
                ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 1)), 6));
        support.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected title uses the platform line separator, and the equality below requires the
        // screen to join title and song with that same separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Live Radio" + nl + nl + "Artist - Song",
                ScreenTestSupport.text(dialog.getWindow().getDecorView(), R.id.title_text));
        // The bitrate text is built with the screen's own format string, so the check follows any
        // change to the wording.
        assertTrue(ScreenTestSupport.text(dialog.getWindow().getDecorView(), R.id.shoutcast_text)
                .contains(screen.getString(R.string.metadata_bitrate, 128)));
    }
}
