/*
 * Robolectric tests that open the Audio122533 screen through ScreenTestSupport and check the
 * titles of its list rows. They drive playback by tapping rows and menu items, and check the audio
 * service after each support.run().
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio122533Test {

    /**
     * Pairs the screen class with its playlist manager class.
     */
    private final ScreenTestSupport<Audio122533> support =
            new ScreenTestSupport<>(Audio122533.class, Audio122533_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysOne() {
        Audio122533 screen = support.open().get();
        assertEquals("Poem One", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Remote Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 2), R.id.audio_list_row_title));

        // Row 1 holds "Tone", which the service must then be playing.
        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }

    /** Shuffle, chosen in the menu while this list plays, reaches the service's list. */
    @Test
    public void shuffleFromTheMenuShufflesThePlayingList() {
        Audio122533 screen = support.open().get();
        ScreenTestSupport.row(screen, 0).performClick();
        support.run();

        // Shuffle is chosen only after playback has started from row 0.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        support.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.audioService.getShuffleMode());
        // Shuffling keeps the track that was already playing.
        assertEquals("Poem One", support.audioService.getCurrentItem().title);
    }
}
