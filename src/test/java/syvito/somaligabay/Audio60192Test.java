/*
 * Robolectric tests for the Audio60192 screen. The first test checks the three rows and that a
 * click plays the local tone and updates the now-playing title. The second calls the seek bar's
 * listener and expects both the service's position and the elapsed-time label to follow.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio60192Test {

    private final ScreenTestSupport<Audio60192> support =
            new ScreenTestSupport<>(Audio60192.class, Audio60192_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio60192 screen = support.open().get();
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Poem Two", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Tone", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("tone.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Tone", text(screen, R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        Audio60192 screen = support.open().get();
        row(screen, 0).performClick();
        support.run();

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the registered listener directly with progress 3000 and fromUser true, as a drag
        // by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        support.run();
        assertEquals(3000, support.audioService.getCurrentPosition());
        // Progress is taken as milliseconds: 3000 puts the service at 3000 ms and the clock at
        // three seconds, shown as "0:03".
        assertEquals("0:03", text(screen, R.id.time_current));
    }
}
