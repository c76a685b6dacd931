/*
 * Robolectric tests for the Audio60195 screen. The list shows its two tracks, and clicking one
 * plays it through the support's audio service. Choosing share from the options menu while the
 * second, remote track plays starts an ACTION_SEND activity whose text names that track and its
 * URL.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio60195Test {

    private final ScreenTestSupport<Audio60195> support =
            new ScreenTestSupport<>(Audio60195.class, Audio60195_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio60195 screen = support.open().get();
        assertEquals("Morning Poem", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Downloaded Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 0).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Morning Poem", support.audioService.getCurrentItem().title);
    }

    /** Share in the options menu, while a remote track plays, sends the track and its URL. */
    @Test
    public void sharingWhileARemoteTrackPlaysSendsItsUrl() {
        Audio60195 screen = support.open().get();
        // Starts row 1 so that a remote track is the current item when share is clicked.
        ScreenTestSupport.row(screen, 1).performClick();
        support.run();

        shadowOf(screen).clickMenuItem(R.id.share);

        // The share intent is captured here rather than opening anything.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The expected text is the listening_to string formatted with the title, followed by a
        // space and the track's URL.
        assertEquals(screen.getString(R.string.listening_to, "Downloaded Tone") + " http://localhost:8765/download_tone.ogg",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
