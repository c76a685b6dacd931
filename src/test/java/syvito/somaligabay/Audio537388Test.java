/*
 * Robolectric tests for the Audio537388 screen. The first test checks that a click on the remote
 * row plays its HTTP address. The second chooses repeat all from the options menu, plays the
 * second row, lets the clock run past the track's end and expects playback to wrap to the first
 * title.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio537388Test {

    private final ScreenTestSupport<Audio537388> support =
            new ScreenTestSupport<>(Audio537388.class, Audio537388_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio537388 screen = support.open().get();
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Remote Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // The remote row is identified by its address, which shows the played item carries the
        // HTTP URI.
        assertEquals("http://localhost:8765/remote_tone.ogg", support.audioService.getCurrentItem().uri);
    }

    /** Repeat all, chosen in the menu, starts the list again after its last track ends. */
    @Test
    public void repeatAllFromTheMenuWrapsToTheFirstTrack() {
        Audio537388 screen = support.open().get();
        // Repeat mode is chosen before playback starts, so the service already reports ALL_TRACKS
        // when row 1 begins.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        ScreenTestSupport.row(screen, 1).performClick();
        support.run();

        // Advances half a second past TRACK_MILLIS so the playing track ends; with repeat all, the
        // service then wraps to row 0's title, "Poem One".
        support.runFor(ScreenTestSupport.TRACK_MILLIS + 500);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());
        assertEquals("Poem One", support.audioService.getCurrentItem().title);
        assertTrue(support.audioService.isPlaying());
    }
}
