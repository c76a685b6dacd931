/*
 * Robolectric tests for the Audio60208 screen. Its list shows three shared tracks, and clicking
 * the middle one plays it. The screen's pause and play buttons pause the service and then resume
 * that same track.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio60208Test {

    private final ScreenTestSupport<Audio60208> support =
            new ScreenTestSupport<>(Audio60208.class, Audio60208_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio60208 screen = support.open().get();
        assertEquals("Shared Poem", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Shared Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Second Shared Poem", support.audioService.getCurrentItem().title);
    }

    /** The pause control pauses the track, and play resumes the same track. */
    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        Audio60208 screen = support.open().get();
        ScreenTestSupport.row(screen, 1).performClick();
        support.run();

        // The pause and play buttons are found on the screen itself, not in a list row.
        screen.findViewById(R.id.pause).performClick();
        support.run();
        assertTrue(support.audioService.isPaused());

        // After pause, play is checked to keep Second Shared Poem as the current item rather than
        // restart from another row.
        screen.findViewById(R.id.play).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Second Shared Poem", support.audioService.getCurrentItem().title);
    }
}
