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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class Audio537421Test {

    private ScreenTestSupport<Audio537421> support;
    private Audio537421 screen;

    @Before
    public void openFromLauncher() {
        support = new ScreenTestSupport<>(Audio537421.class, Audio537421_PlaylistManager.class);
        screen = support.open().get();
    }

    @Test
    public void listsItsTitlesAndPlaysATrack() {
        String[] titles = screen.getResources().getStringArray(R.array.Audio537421_track_titles);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.audio_list_row_title));
        }
        row(screen, 1).performClick();
        support.run();
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
        assertEquals(titles[1], text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        byte[] page = "<html><body>12,1,30,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            screen.onContextItemSelected(menuItem(contextMenu(row(screen, 2)), 6));
            support.run();
        } finally {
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
