/*
 * Robolectric tests for the Audio48811 screen, which lists bundled tracks with the tone in the
 * third row. The tests start a row and then use the on-screen pause and play buttons. Each click
 * is followed by support.run() so the service state is settled before it is read.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio48811Test {

    private final ScreenTestSupport<Audio48811> support =
            new ScreenTestSupport<>(Audio48811.class, Audio48811_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio48811 screen = support.open().get();
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Tone", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
        // The title area must show the track the service now plays.
        assertEquals("Tone", text(screen, R.id.track_title));
    }

    @Test
    public void pauseAndPlayButtonsPauseAndResumeTheTrack() {
        Audio48811 screen = support.open().get();
        row(screen, 0).performClick();
        support.run();

        screen.findViewById(R.id.pause).performClick();
        support.run();
        assertTrue(support.audioService.isPaused());

        // Play after pause resumes the same track rather than starting another.
        screen.findViewById(R.id.play).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Poem One", support.audioService.getCurrentItem().title);
    }
}
