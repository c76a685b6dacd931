/*
 * Robolectric tests for the Audio59108 screen. The first test checks three rows and that a click
 * plays the local track, whose address is a bare file name, and updates the now-playing title. The
 * second plays the remote row, chooses Share from the menu and reads the send intent that was
 * started.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio59108Test {

    private final ScreenTestSupport<Audio59108> support =
            new ScreenTestSupport<>(Audio59108.class, Audio59108_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio59108 screen = support.open().get();
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Poem Two", text(row(screen, 1), R.id.audio_list_row_title));
        assertEquals("Remote Tone", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // A local track's URI is a bare file name, unlike the HTTP address of the remote row.
        assertEquals("track_two.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Poem Two", text(screen, R.id.track_title));
    }

    @Test
    public void shareWhilePlayingSendsTheNowPlayingTitleAndAddress() {
        Audio59108 screen = support.open().get();
        row(screen, 2).performClick();
        support.run();

        shadowOf(screen).clickMenuItem(R.id.share);
        // The share intent is read from the application's shadow as the next activity it started.
        Intent sent = shadowOf(support.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to ", then the playing title, then its address; here that is
        // "Remote Tone" and the address of row 2.
        assertEquals("Listening to Remote Tone http://localhost:8765/remote_tone.ogg",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
