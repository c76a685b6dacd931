/*
 * Robolectric tests for the Audio60207 screen, which lists an asset track and a live stream. They
 * check that clicking the stream plays it and that the track-info dialog for the asset shows its
 * title and description. They also check that a track started by an auto-play extra keeps playing
 * when the screen is recreated.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio60207Test {

    private final ScreenTestSupport<Audio60207> support =
            new ScreenTestSupport<>(Audio60207.class, Audio60207_PlaylistManager.class);

    @Test
    public void opensFromTheLauncherListsItsTracksAndPlaysTheStream() {
        Audio60207 screen = support.open().get();
        assertEquals("Night Tone", ScreenTestSupport.text(ScreenTestSupport.row(screen, 0), R.id.audio_list_row_title));
        assertEquals("Night Live", ScreenTestSupport.text(ScreenTestSupport.row(screen, 1), R.id.audio_list_row_title));

        ScreenTestSupport.row(screen, 1).performClick();
        support.run();
        assertTrue(support.audioService.isPlaying());
        assertEquals("Night Live", support.audioService.getCurrentItem().title);
    }

    /** Track info on an asset reads the file and shows its title and description. */
    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() {
        Audio60207 screen = support.open().get();

        screen.onContextItemSelected(ScreenTestSupport.menuItem(
                ScreenTestSupport.contextMenu(ScreenTestSupport.row(screen, 0)), 6));
        support.run();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getRootView();
        assertEquals("Night Tone", ScreenTestSupport.text(info, R.id.title_text));
        assertEquals("A short tone.", ScreenTestSupport.text(info, R.id.description_text));
    }

    /** Rotating a screen opened to auto-play a track neither restarts nor replays that track. */
    @Test
    public void recreatingAScreenOpenedWithAnAutoPlayTrackKeepsThatTrackPlaying() {
        // The AutoPlayTrack extra of 0 makes Night Tone play as the screen opens, with no click
        // and no support.run() before the check.
        ActivityController<Audio60207> screen = support.open(new Intent().putExtra("AutoPlayTrack", 0));
        assertTrue(support.audioService.isPlaying());
        assertEquals("Night Tone", support.audioService.getCurrentItem().title);
        // Lets 2000 ms of playback pass, so a restart would show as a position below 2000.
        support.runFor(2000);

        // Destroys and rebuilds the activity, as a configuration change such as rotation does.
        screen.recreate();
        support.run();
        assertTrue(support.audioService.isPlaying());
        // A position of at least 2000 ms shows the track went on from where it was instead of
        // starting over.
        assertTrue(support.audioService.getCurrentPosition() >= 2000);
    }
}
