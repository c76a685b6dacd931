/*
 * Robolectric tests for the Audio60197 screen's three-track list. Clicking the middle row plays
 * it. Choosing repeat all from the menu before starting the last row makes the service go on to
 * the first track when the last one ends.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio60197Test {

    private final ScreenTestSupport<Audio60197> support =
            new ScreenTestSupport<>(Audio60197.class, Audio60197_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio60197 screen = support.open().get();
        assertEquals("First Verse", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Closing Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Second Verse", support.audioService.getCurrentItem().title);
    }

    /** Repeat all, chosen in the menu, goes on from the last track to the first. */
    @Test
    public void repeatAllFromTheMenuWrapsToTheFirstTrack() {
        Audio60197 screen = support.open().get();
        // Repeat mode is chosen before any track starts, and the service is later checked to
        // report ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        ScreenTestSupport.row(screen, 2).performClick();
        support.run();

        // Runs past one track's length plus 500 ms, so that the last track has ended and the next
        // one has started.
        support.runFor(ScreenTestSupport.TRACK_MILLIS + 500);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());
        assertEquals("First Verse", support.audioService.getCurrentItem().title);
        assertTrue(support.audioService.isPlaying());
    }
}
