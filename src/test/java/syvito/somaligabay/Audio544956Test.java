/*
 * Robolectric tests for the Audio544956 screen. The asset test stubs artist, album and year for
 * every descriptor-opened asset, while the title stays untagged. The stream test starts its own
 * HTTP server that answers 404 and counts the requests it receives. It then opens track info twice
 * and expects the title both times with an empty status text. It also expects the status page to
 * be fetched only once.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio544956Test {

    private ScreenTestSupport<Audio544956> support;
    private Audio544956 screen;

    @Before
    public void openFromLauncher() {
        support = new ScreenTestSupport<>(Audio544956.class, Audio544956_PlaylistManager.class);
        screen = support.open().get();
    }

    @Test
    public void listsItsTitlesAndPlaysATrack() {
        support.assertListsTitlesAndPlays(screen, R.array.Audio544956_track_titles, 0);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Maps every asset opened by file descriptor to the key "asset", so the tags stubbed below
        // reach whichever asset the screen reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuner");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // The title has no tag, so "Tuning Tone" is expected from the screen itself, while artist,
        // album and year come from the stubbed tags.
        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 0)), 6));
        support.run();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tuning Tone", text(info, R.id.title_text));
        assertEquals("The Tuner", text(info, R.id.artist_text));
        assertEquals("Test Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends no body, so only the 404 status answers the request.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // Opens track info on row 1 twice; each time the dialog must show the title with an
            // empty status text.
            for (int i = 0; i < 2; i++) {
                screen.onContextItemSelected(menuItem(contextMenu(row(screen, 1)), 6));
                support.run();
                View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
                assertEquals("Evening Radio Live", text(info, R.id.title_text));
                assertEquals("", text(info, R.id.shoutcast_text));
            }
        } finally {
            server.stop(0);
        }
        // Exactly one request reached the server, so after the 404 the second info request did not
        // fetch the page again.
        assertEquals(1, requests.get());
    }
}
