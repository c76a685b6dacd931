/*
 * Robolectric tests for the Audio59162 screen. The first test plays the live row and checks that
 * the item's type reports a live stream and that the now-playing title updates. The second starts
 * a track, chooses Stop from the options menu and expects the service to report stopped.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio59162Test {

    private final ScreenTestSupport<Audio59162> support =
            new ScreenTestSupport<>(Audio59162.class, Audio59162_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheLiveStream() {
        Audio59162 screen = support.open().get();
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Tone", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Live Radio", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // The live row is identified by its item type rather than by its title.
        assertTrue(support.audioService.getCurrentItem().type.isLiveStream());
        assertEquals("Live Radio", text(screen, R.id.track_title));
    }

    @Test
    public void stopFromTheMenuStopsThePlayingTrack() {
        Audio59162 screen = support.open().get();
        row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());

        // Stop goes through the options menu; after run() the service must report isStopped().
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.run();
        assertTrue(support.audioService.isStopped());
    }
}
