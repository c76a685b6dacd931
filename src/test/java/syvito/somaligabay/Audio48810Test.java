/*
 * Robolectric tests for the Audio48810 screen, whose three rows are Poem One, a remote tone and a
 * live stream. The tests play the stream and check its URI. They then walk forward and back with
 * the next and previous buttons, which follow row order.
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
public class Audio48810Test {

    private final ScreenTestSupport<Audio48810> support =
            new ScreenTestSupport<>(Audio48810.class, Audio48810_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheLiveStream() {
        Audio48810 screen = support.open().get();
        assertEquals("Poem One", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Live Radio", text(row(screen, 2), R.id.audio_list_row_title));

        row(screen, 2).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // The live row passes its stream address to the service as it stands.
        assertEquals("http://localhost:8765/live", support.audioService.getCurrentItem().uri);
    }

    @Test
    public void nextAndPreviousButtonsMoveThroughThePlaylist() {
        Audio48810 screen = support.open().get();
        row(screen, 0).performClick();
        support.run();

        // From Poem One, next moves to the second row, Remote Tone, and keeps playing.
        screen.findViewById(R.id.next).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Remote Tone", support.audioService.getCurrentItem().title);

        // Previous returns to Poem One, and the screen's title area must follow the service.
        screen.findViewById(R.id.prev).performClick();
        support.run();
        assertEquals("Poem One", support.audioService.getCurrentItem().title);
        assertEquals("Poem One", text(screen, R.id.track_title));
    }
}
