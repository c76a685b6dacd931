/*
 * Robolectric tests for the Audio204064 screen, whose track list mixes its own entries with the
 * tracks of an M3U list served over local HTTP. The server is started before each test and stopped
 * after it, so every test reads the same two served tracks. The screen is opened through the
 * shared support object, and each click is followed by support.run() so that queued playback work
 * finishes before the service is checked.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio204064Test {

    /**
     * JUnit builds a new instance for each test, so each test gets its own support object. It
     * opens the screen and exposes the playback service that the assertions read.
     */
    private final ScreenTestSupport<Audio204064> support =
            new ScreenTestSupport<>(Audio204064.class, Audio204064_PlaylistManager.class);
    private HttpServer server;

    /** Serves the playlist entry of the screen's data. */
    @Before
    public void startServer() throws Exception {
        server = ScreenTestSupport.serve("/list.m3u", "#EXTM3U\n#EXTINF:5,Served One\none.ogg\n#EXTINF:5,Served Two\ntwo.ogg\n");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherListsTheExpandedTracksAndPlaysOne() {
        Audio204064 screen = support.open().get();
        // The rows come out as Poem Two, Served One, Served Two: the screen's own entry first,
        // then the two tracks the playlist entry expands to.
        assertEquals("Poem Two", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Served Two", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        // Row 1 is Served One, the first served track; run() lets the play request reach the
        // service.
        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("http://localhost:8765/one.ogg", support.audioService.getCurrentItem().uri);
    }

    /** The pause control pauses the track this screen plays. */
    @Test
    public void pauseControlPausesThePlayingTrack() {
        Audio204064 screen = support.open().get();
        ScreenTestSupport.row(screen, 0).performClick();
        support.run();

        // Pausing must keep the current item, so the service still reports the track that was
        // picked in the list.
        screen.findViewById(R.id.pause).performClick();
        support.run();
        assertTrue(support.audioService.isPaused());
        assertEquals("Poem Two", support.audioService.getCurrentItem().title);
    }
}
