/*
 * Robolectric tests for the Audio48889 screen, whose list is a bundled poem followed by a playlist
 * entry expanded from an M3U file served over local HTTP. Each test gets the server in @Before and
 * has it stopped in @After. The tests cover the expansion and playback of a served track, and
 * track info for a served track. They also cover track info for the bundled poem when the activity
 * is recreated while the lookup is still pending.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio48889Test {

    /**
     * Two absolute entries, each with an EXTINF duration and title; the titles become the titles
     * of rows 1 and 2.
     */
    private static final String LIST = "#EXTM3U\n"
            + "#EXTINF:3,Served One\nhttp://localhost:8765/one.ogg\n"
            + "#EXTINF:4,Served Two\nhttp://localhost:8765/two.ogg\n";

    private final ScreenTestSupport<Audio48889> support =
            new ScreenTestSupport<>(Audio48889.class, Audio48889_PlaylistManager.class);
    private HttpServer server;

    @Before
    public void serveTheList() throws Exception {
        server = ScreenTestSupport.serve("/list.m3u", LIST);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The playlist entry is expanded by the manager into the tracks of the served list. */
    @Test
    public void opensFromTheLauncherExpandsTheServedListAndPlaysATrack() {
        Audio48889 screen = support.open().get();
        // Poem One stays first, followed by the served tracks in list order.
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Served One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Served Two", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        // The third row, Served Two, must reach the service with its URL unchanged.
        ScreenTestSupport.row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("http://localhost:8765/two.ogg", support.audioService.getCurrentItem().uri);
    }

    /** Track info of a served track shows the track's own title and description. */
    @Test
    public void trackInfoOfAServedTrackShowsItsTitle() {
        Audio48889 screen = support.open().get();
        // Row 1 is the first served track.
        View row = ScreenTestSupport.row(screen, 1);
        screen.onContextItemSelected(ScreenTestSupport.menuItem(ScreenTestSupport.contextMenu(row), 6));
        support.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // For a served track the dialog title is the EXTINF title from the list.
        assertEquals("Served One", ScreenTestSupport.text(dialog.getWindow().getDecorView(), R.id.title_text));
    }

    /**
     * A rotation while the track info of an asset is read brings the progress dialog back before
     * the served list is loaded again. The lookup then ends in the info dialog, with no crash.
     */
    @Test
    public void rotatingWhileTrackInfoOfAnAssetIsReadShowsTheInfo() {
        ActivityController<Audio48889> controller = support.open();
        Audio48889 screen = controller.get();
        View row = ScreenTestSupport.row(screen, 0);
        // The info request is made but run() is not called, so the lookup is still pending when
        // the activity is recreated.
        screen.onContextItemSelected(ScreenTestSupport.menuItem(ScreenTestSupport.contextMenu(row), 6));
        // After this call, controller.get() returns the new instance, and that instance must be
        // the one that receives the lookup's result.
        controller.recreate();
        // Android restores the shown progress dialog (id 3) here; Robolectric keeps no dialogs
        // across a recreation, so the test shows it again as the framework would.
        controller.get().showDialog(3);
        // Draining the queued work lets both the reload and the pending lookup finish.
        support.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The latest dialog must be the info dialog of row 0, Poem One, not the progress dialog
        // shown above.
        assertEquals("Poem One", ScreenTestSupport.text(dialog.getWindow().getDecorView(), R.id.title_text));
    }
}
