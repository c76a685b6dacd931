/*
 * Robolectric tests for the Audio59226 screen. The first test plays the remote row and checks its
 * address and the now-playing title. The second chooses repeat all from the menu, plays the last
 * row, runs the clock past the track's end and expects playback to wrap to the first row's title.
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
public class Audio59226Test {

    private final ScreenTestSupport<Audio59226> support =
            new ScreenTestSupport<>(Audio59226.class, Audio59226_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheRemoteOne() {
        Audio59226 screen = support.open().get();
        assertEquals("Poem Two", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Live Radio", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Remote Tone", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("http://localhost:8765/remote_tone.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Remote Tone", text(screen, R.id.track_title));
    }

    @Test
    public void repeatAllFromTheMenuGoesFromTheLastTrackBackToTheFirst() {
        Audio59226 screen = support.open().get();
        // Repeat all is chosen before row 2, the last row listed, starts playing.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        row(screen, 2).performClick();
        support.run();
        // Checked before waiting, so a failure here points at the menu choice rather than at what
        // happens when the track ends.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.audioService.getRepeatMode());

        // Runs 500 ms past TRACK_MILLIS so row 2 ends; with repeat all, the service wraps to row
        // 0, "Poem Two".
        support.runFor(ScreenTestSupport.TRACK_MILLIS + 500);
        assertTrue(support.audioService.isPlaying());
        assertEquals("Poem Two", support.audioService.getCurrentItem().title);
    }
}
