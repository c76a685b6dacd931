/*
 * Robolectric tests for the Audio48815 screen, which lists Poem One, Tone and Remote Tone. One
 * test plays the middle row. The other picks repeat one before any track plays and shows that the
 * mode still applies once playback starts.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio48815Test {

    private final ScreenTestSupport<Audio48815> support =
            new ScreenTestSupport<>(Audio48815.class, Audio48815_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio48815 screen = support.open().get();
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Remote Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        // Row 1 is Tone, which sits between the two titles checked above.
        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }

    /** Repeat one, chosen in the menu, replays the track at its end instead of moving on. */
    @Test
    public void repeatOneFromTheMenuReplaysTheTrack() {
        Audio48815 screen = support.open().get();
        // The mode is set while nothing plays, so the screen must keep it and apply it when the
        // track starts.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ScreenTestSupport.row(screen, 0).performClick();
        support.run();

        // Running half a second past TRACK_MILLIS would end the track; repeat one must restart
        // Poem One instead.
        support.runFor(ScreenTestSupport.TRACK_MILLIS + 500);
        assertEquals("Poem One", support.audioService.getCurrentItem().title);
        assertTrue(support.audioService.isPlaying());
    }
}
