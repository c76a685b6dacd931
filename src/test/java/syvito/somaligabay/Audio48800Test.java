/*
 * Robolectric tests for the Audio48800 screen covering the whole player: list rendering, play,
 * pause, resume, stop, next and previous, the elapsed time and seek bar, and the shuffle and
 * repeat indicators. They also cover track info built from media tags, the go-to-current-track
 * message and up navigation. Every test starts from a freshly opened screen, and the helpers click
 * a view and then call support.run() so queued playback and UI updates are applied before any
 * assertion. The controller is kept so tests can walk the activity through pause, stop and
 * destroy.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syvito.somaligabay.ScreenTestSupport.contextMenu;
import static syvito.somaligabay.ScreenTestSupport.menuItem;
import static syvito.somaligabay.ScreenTestSupport.row;
import static syvito.somaligabay.ScreenTestSupport.text;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class Audio48800Test {

    private ScreenTestSupport<Audio48800> support;
    /**
     * Held so a test can finish the activity's lifecycle or open the screen again.
     */
    private ActivityController<Audio48800> controller;
    private Audio48800 screen;

    @Before
    public void openFromLauncher() {
        support = new ScreenTestSupport<>(Audio48800.class, Audio48800_PlaylistManager.class);
        controller = support.open();
        screen = controller.get();
    }

    /**
     * Every control click is followed by run(), because the screen's reaction reaches the service
     * and the views through queued work.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        support.run();
    }

    private void playTrack(int position) {
        row(screen, position).performClick();
        support.run();
    }

    @Test
    public void listsItsTrackTitles() {
        // The adapter must show exactly the entries of this resource array, in the same order.
        String[] titles = screen.getResources().getStringArray(R.array.Audio48800_track_titles);
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.audio_list_row_title));
        }
        // Before anything plays, the title area shows the no_track text.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndMovesTheTime() {
        playTrack(0);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
        assertEquals("Poem One", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The total length reads 0:05 as soon as playback starts; the seek bar below uses
        // TRACK_MILLIS as its maximum.
        assertEquals("0:05", text(screen, R.id.time_total));

        // After 2500 ms of simulated time the elapsed text shows whole seconds only, so 2.5 s
        // reads 0:02. The seek bar, whose range is TRACK_MILLIS, has by then reached at least
        // 2000.
        support.runFor(2500);
        assertEquals("0:02", text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(ScreenTestSupport.TRACK_MILLIS, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000);
    }

    @Test
    public void pausesResumesAndStops() {
        playTrack(0);
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, support.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
        assertEquals("Poem One", text(screen, R.id.track_title));

        // Stop sits in the options menu rather than on a button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        support.run();
        assertEquals(AudioService.PlaybackState.Stopped, support.audioService.getState());
        // Stopping clears the current track: the title falls back to no_track and the elapsed time
        // resets to 0:00.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void closingTheScreenWhilePausedStopsTheTimeBlinking() {
        // While paused the elapsed time blinks. After the activity is destroyed its view must stay
        // visible through four half-second ticks, which would catch any toggle that is still
        // scheduled.
        playTrack(0);
        tap(R.id.pause);
        View time = screen.findViewById(R.id.time_current);

        controller.pause().stop().destroy();
        for (int tick = 0; tick < 4; tick++) {
            support.runFor(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        playTrack(0);
        tap(R.id.next);
        assertEquals("Poem Two", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, support.audioService.getState());
        tap(R.id.prev);
        assertEquals("Poem One", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeTheIndicatorsAndSurviveARestart() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // Both indicators start with the same filter, the off look that the later checks compare
        // against.
        ColorFilter off = shuffle.getColorFilter();
        assertEquals(off, repeat.getColorFilter());

        // Choosing shuffle on and repeat single must switch both indicators to one shared on
        // filter and swap the repeat icon for the repeat-one drawable.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // The screen is destroyed and opened again through the same support object. The new
        // activity must restore both modes, so they have to be kept outside the activity instance.
        controller.pause().stop().destroy();
        screen = support.open().get();
        repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() {
        // Every file descriptor the retriever is given maps to the key asset, so the tags
        // registered below are returned for whichever bundled file the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Poem One, read aloud");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Poems");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // The context entry picked here opens track info for row 0, Poem One.
        screen.onContextItemSelected(menuItem(contextMenu(row(screen, 0)), 6));
        support.run();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        // Title, artist, album and year come from the tags, not from the list, since the title
        // here differs from the row's Poem One.
        assertEquals("Poem One, read aloud", text(info, R.id.title_text));
        assertEquals("The Reader", text(info, R.id.artist_text));
        assertEquals("Short Poems", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        // The description is not among the tags, so it comes from the screen's own track data.
        assertEquals("A short spoken poem.", text(info, R.id.description_text));
    }

    @Test
    public void goingToTheCurrentTrackWithNonePlayingSaysSo() {
        // With nothing played yet, going to the current track only shows the no_current_track
        // toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // The action bar must show the up arrow, and its home item must start MainActivity.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
