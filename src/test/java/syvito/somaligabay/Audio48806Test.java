/*
 * Robolectric tests for the Audio48806 screen, whose rows are a bundled tone and a remote copy.
 * One test plays the remote row and checks the URI the service receives. The other switches repeat
 * one on while a track plays and runs the clock past the track's end to show the same track
 * starting again.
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
public class Audio48806Test {

    private final ScreenTestSupport<Audio48806> support =
            new ScreenTestSupport<>(Audio48806.class, Audio48806_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheRemoteOne() {
        Audio48806 screen = support.open().get();
        assertEquals("Tone", text(row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Remote Tone", text(row(screen, 1), R.id.audio_list_row_title));

        row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // The remote row hands its URL to the service as it stands.
        assertEquals("http://localhost:8765/remote_tone.ogg", support.audioService.getCurrentItem().uri);
        assertEquals("Remote Tone", text(screen, R.id.track_title));
    }

    @Test
    public void repeatOneFromTheMenuReplaysTheTrackAtItsEnd() {
        Audio48806 screen = support.open().get();
        row(screen, 0).performClick();
        support.run();

        // Chosen after playback began, the mode must reach the running service at once, not only
        // at the next start.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.audioService.getRepeatMode());
        // Half a second beyond TRACK_MILLIS puts the clock past the end, where the service would
        // otherwise move on.
        support.runFor(ScreenTestSupport.TRACK_MILLIS + 500);
        assertTrue(support.audioService.isPlaying());
        assertEquals("Tone", support.audioService.getCurrentItem().title);
    }
}
