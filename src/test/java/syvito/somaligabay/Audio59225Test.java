/*
 * Robolectric tests for the Audio59225 screen. The first test checks the rows and that a click
 * plays the local track. The second runs an HTTP server that fails every "/7.html" request with
 * status 500 and opens track info for the live row. It expects the dialog to keep the title and
 * description and to hide the status view.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio59225Test {

    private final ScreenTestSupport<Audio59225> support =
            new ScreenTestSupport<>(Audio59225.class, Audio59225_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio59225 screen = support.open().get();
        assertEquals("Live Radio", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Poem One", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Poem Two", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("track_one.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Poem One", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAStreamWhoseStatusPageFailsShowsTheTitleOnly() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            // Fails every status request with 500 and sends no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        // Started before the screen opens, so any request the screen makes finds the server;
        // finally stops it even if an assertion fails.
        server.start();
        try {
            Audio59225 screen = support.open().get();
            screen.onContextItemSelected(menuItem(contextMenu(row(screen, 0)), 6));
            support.run();
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Live Radio", text(info, R.id.title_text));
            // When the status page fails, the status view is hidden entirely, while the title and
            // description are still shown.
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("A live stream.", text(info, R.id.description_text));
        } finally {
            server.stop(0);
        }
    }
}
