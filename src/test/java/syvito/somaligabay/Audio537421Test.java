/*
 * Robolectric tests for the Audio537421 screen. The second test serves a comma-separated status
 * line at "/7.html" and opens track info for the live row. It expects the dialog to combine the
 * station title with the song title and to format the other fields with the app's string
 * resources.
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

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class Audio537421Test {

    private ScreenTestSupport<Audio537421> support;
    private Audio537421 screen;

    @Before
    public void openFromLauncher() {
        // Builds a new support and screen before each test, so no dialog or playback carries over
        // between tests.
        support = new ScreenTestSupport<>(Audio537421.class, Audio537421_PlaylistManager.class);
        screen = support.open().get();
    }

    @Test
    public void listsItsTitlesAndPlaysATrack() {
        support.assertListsTitlesAndPlays(screen, R.array.Audio537421_track_titles, 1);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        // In "12,1,30,100,9,128,Evening Song" the assertions below read 12 and 9 as the
        // current-listener pair, 1 as online, 30 as peak, 100 as max and 128 as bitrate, and the
        // last field becomes the song title.
        HttpServer server = ScreenTestSupport.serve("/7.html",
                "<html><body>12,1,30,100,9,128,Evening Song</body></html>");
        try {
            screen.onContextItemSelected(menuItem(contextMenu(row(screen, 2)), 6));
            // run() comes before stopping the server, so the status request has been answered
            // while the server was still up.
            support.run();
        } finally {
            // Stops the server even if the request fails, which frees its port for the tests that
            // follow.
            server.stop(0);
        }

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String newLine = System.lineSeparator();
        assertEquals("Station Live" + newLine + newLine + "Evening Song", text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + newLine
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + newLine
                + screen.getString(R.string.metadata_peak_listeners, 30) + newLine
                + screen.getString(R.string.metadata_max_listeners, 100) + newLine
                + screen.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }
}
