/*
 * Robolectric tests for the Audio478893 screen, whose two rows are a bundled tone and a live
 * stream. Each test opens the screen fresh, starts the first row and checks the playback service.
 * The second test also shows that the next control advances the service's list in row order.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio478893Test {

    private final ScreenTestSupport<Audio478893> support =
            new ScreenTestSupport<>(Audio478893.class, Audio478893_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio478893 screen = support.open().get();
        assertEquals("Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        // Row order matters here: the next control in the second test relies on Live Radio
        // following Tone.
        assertEquals("Live Radio", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }

    /** The next control moves the playing list on to the live stream. */
    @Test
    public void nextControlPlaysTheFollowingTrack() {
        Audio478893 screen = support.open().get();
        ScreenTestSupport.row(screen, 0).performClick();
        support.run();

        // From the first row, next must land on the second row, the stream, and keep playing.
        screen.findViewById(R.id.next).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Live Radio", support.audioService.getCurrentItem().title);
    }
}
