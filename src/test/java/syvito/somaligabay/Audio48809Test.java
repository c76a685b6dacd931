/*
 * Robolectric tests for the Audio48809 screen, whose list is a bundled poem plus a playlist entry
 * expanded from an M3U file served over local HTTP for each test. One test checks the expansion
 * and plays a served track. The other turns shuffle on from the menu and checks both the service's
 * mode and the value stored in shared preferences.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio48809Test {

    private final ScreenTestSupport<Audio48809> support =
            new ScreenTestSupport<>(Audio48809.class, Audio48809_PlaylistManager.class);
    private HttpServer server;

    /** Serves the playlist entry of the screen's data, an M3U file of two remote tracks. */
    @Before
    public void serveThePlaylist() throws Exception {
        // The second entry has no EXTINF line, so only the first served track carries a served
        // title.
        server = ScreenTestSupport.serve("/list.m3u", "#EXTM3U\n#EXTINF:5,Served One\nhttp://localhost:8765/one.ogg\n"
                + "http://localhost:8765/two.ogg\n");
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    @Test
    public void opensFromTheLauncherExpandsItsPlaylistAndPlaysAServedTrack() {
        Audio48809 screen = support.open().get();
        assertEquals("Poem Two", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Served One", text(row(screen, 1), R.id.audio_list_row_title));
        // One bundled row plus the two served tracks makes three, so an entry without EXTINF must
        // not be dropped.
        assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter().getItemCount());

        row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("http://localhost:8765/one.ogg", support.audioService.getCurrentItem().uri);
    }

    @Test
    public void shuffleFromTheMenuShufflesTheServiceListAndIsKept() {
        Audio48809 screen = support.open().get();
        row(screen, 0).performClick();
        support.run();

        // Chosen while a track plays, shuffle must reach the service right away.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        // The mode is stored as the enum name under PLAYLIST_MODE, in the preferences file named
        // after AudioActivity.
        assertEquals("SHUFFLE", screen.getSharedPreferences("syvito.somaligabay.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    }
}
