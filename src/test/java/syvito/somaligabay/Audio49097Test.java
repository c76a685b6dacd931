/*
 * Robolectric tests for the Audio49097 screen. The list must show its titles, a row click must
 * make the audio service play that track, and the screen's Next button must advance the service
 * along the list it is playing.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio49097Test {

    private final ScreenTestSupport<Audio49097> support =
            new ScreenTestSupport<>(Audio49097.class, Audio49097_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio49097 screen = support.open().get();
        assertEquals("Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Live Radio", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }

    /** While the service plays this screen's list, Next moves the service on to the next track. */
    @Test
    public void nextButtonMovesThePlayingListOn() {
        Audio49097 screen = support.open().get();
        // Starts "Tone" first, because Next can only move along this screen's list once the
        // service is playing it.
        ScreenTestSupport.row(screen, 0).performClick();
        support.run();

        screen.findViewById(R.id.next).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // Next from "Tone" is expected to land on "Poem One", with playback still running.
        assertEquals("Poem One", support.audioService.getCurrentItem().title);
    }
}
