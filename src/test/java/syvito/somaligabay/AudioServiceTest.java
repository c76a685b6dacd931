/*
 * Drives AudioService directly under Robolectric with shadow media players. It checks playback
 * state, the order of broadcasts, repeat and shuffle, on-demand playlist loading, the ringtone
 * service and Blinker. setUp fixes each source's duration and preparation, keeps the newest
 * ShadowMediaPlayer in lastPlayer, and collects every state or error broadcast into events. Tests
 * build a playlist, send actions through onStartCommand with send, idle the main looper, then
 * compare playing() or events against the expected sequence. complete() ends the current track.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The only live-stream source; the media info provider singles out this URL as the one that
     * never gets ready.
     */
    private static final String STREAM = "http://localhost:8765/live";

    /**
     * One entry per broadcast in arrival order: the STATE extra when present, otherwise the last
     * segment of the action.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Replaced each time a player is created, so it refers to the player the service made most
     * recently.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every source prepares at once and lasts a second; the stream never
        // gets ready, so an error can arrive while preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000,
            source.equals(org.robolectric.shadows.util.DataSource.toDataSource(STREAM)) ? -1 : 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"syvito.somaligabay.broadcast.STATE_CHANGED",
                "syvito.somaligabay.broadcast.ERROR", "syvito.somaligabay.SetRingtoneService.RINGTONE_SET",
                "syvito.somaligabay.SetRingtoneService.ERROR"}) {
            filter.addAction(action);
        }
        // Listed so that broadcasts carrying CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                    // The greedy pattern strips everything up to the last dot, so
                    // syvito.somaligabay.SetRingtoneService.RINGTONE_SET is recorded as
                    // RINGTONE_SET.
                    events.add(state != null ? state : intent.getAction().replaceAll(".*\\.", ""));
                }
            }, filter);
        // Created but never started; tests pass intents to onStartCommand themselves.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Each type gives one track titled Track i. A stream gets STREAM, and other types alternate
     * track_one.ogg at even and track_two.ogg at odd indexes, so types asset, stream, asset map to
     * track_one.ogg, STREAM, track_one.ogg.
     */
    private static Playlist playlist(String id, String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = types[i].equals("stream") ? STREAM : i % 2 == 0 ? "track_one.ogg" : "track_two.ogg";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(id, "Audio48800/playlist_5")
            .expand(files, titles, titles, types).build();
    }

    /**
     * Uses -1 for TRACK_INDEX where the action takes no index, and idles the main looper so posted
     * work and broadcasts finish before the caller checks.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String playing() {
        // Gives the state and current title, with - when there is no item, for example Playing
        // Track 0 or Stopped -.
        return service.getState() + " " + (service.getCurrentItem() != null ? service.getCurrentItem().title : "-");
    }

    private void complete() {
        // Ends playback on the latest player as if the source ran out, then idles so the service
        // has reacted.
        lastPlayer.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsAnAssetPausesResumesAndStopsAfterTheLastTrack() {
        Playlist list = playlist("a", "asset", "asset");
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        assertEquals("Playing Track 0", playing());
        assertEquals(1000, service.getDuration());
        assertEquals("Track 0", service.getNowPlayingText());

        // Paused on the same item, PLAY resumes the same player.
        ShadowMediaPlayer player = lastPlayer;
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        // The same shadow player means resuming created no new player.
        assertSame(player, lastPlayer);
        assertEquals("Playing Track 0", playing());

        // The end of a track moves on; the end of the list stops when repeat is off.
        complete();
        assertEquals("Playing Track 1", playing());
        complete();
        // After the last track with repeat unset, the item is cleared and the index drops to -1.
        assertEquals("Stopped -", playing());
        assertEquals(-1, list.getCurrentIndex());
        // Seven events: pause and resume add Paused and Playing, and each new track passes through
        // Preparing first.
        assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Stopped]", events.toString());
    }

    @Test
    public void repeatModesDecideWhereNextPreviousAndCompletionGo() {
        Playlist list = playlist("b", "asset", "asset", "asset");
        service.setPlaylist(list);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // With ONE_TRACK set, the end of track 2 starts track 2 again.
        complete();
        assertEquals("Playing Track 2", playing());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps in both directions: next after 2 is 0, and previous before 0 is 2.
        send(service.getNextAction(), -1);
        assertEquals("Playing Track 0", playing());
        send(service.getPreviousAction(), -1);
        assertEquals("Playing Track 2", playing());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, next after the last track stops instead of wrapping.
        send(service.getNextAction(), -1);
        assertEquals("Stopped -", playing());
    }

    @Test
    public void shuffledNextVisitsEveryTrackOnceBeforeTheEnd() {
        Playlist list = playlist("c", "asset", "asset", "asset", "asset");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() runs after the mode is set and before the list is handed to the service.
        list.shuffle();
        service.setPlaylist(list);
        // The first NEXT starts playback, and every later one must bring an unseen title until the
        // service stops.
        send(service.getNextAction(), -1);
        Set<String> seen = new HashSet<>();
        while (service.isPlaying()) {
            assertTrue(seen.add(service.getCurrentItem().title));
            send(service.getNextAction(), -1);
        }
        // All four titles played once each before next stopped playback.
        assertEquals(4, seen.size());
    }

    @Test
    public void anErrorWhilePreparingStopsAndReportsAfterTheStop() {
        service.setPlaylist(playlist("d", "stream"));
        send(service.getPlayAction(), 0);
        // The stream never gets ready, so the service is still in the Preparing state here.
        assertEquals("Preparing Track 0", playing());
        assertTrue(service.isStreaming());

        // The error comes from the stream's player before it ever prepared.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stopped -", playing());
        // ERROR follows Stopped, so receivers see the stop first, and the now-playing text is
        // cleared.
        assertEquals("[Preparing, Stopped, ERROR]", events.toString());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aPlayForAListNotLoadedYetAsksItsManagerAndPlaysOnceLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        // The load intent targets the Audio48800_PlaylistManager class and travels inside a
        // PendingIntent that the play request carries.
        Intent load = new Intent("load").setClassName(app, "syvito.somaligabay.Audio48800_PlaylistManager");
        Intent play = new Intent(service.getPlayAction());
        play.putExtra("syvito.somaligabay.extra.TRACK_INDEX", 1);
        play.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", "e");
        play.putExtra("syvito.somaligabay.extra.TITLE", "Waiting");
        play.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // Playlist e isn't loaded, so the service fires the load intent and stays stopped while
        // showing the TITLE extra.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("load", started.get(started.size() - 1).getAction());
        assertEquals("Stopped Waiting", service.getState() + " " + service.getNowPlayingText());

        Playlist loaded = playlist("e", "asset", "asset");
        // A static callback; the loaded list has id e, the playlist the waiting request asked for,
        // and the service then plays its TRACK_INDEX of 1.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals("Playing Track 1", playing());
    }

    @Test
    public void ringtoneServiceSetsAnAssetAndRefusesALiveStream() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem asset = new AudioItem("track_one.ogg", "One", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", asset);
        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", "Audio48800/playlist_5");
        intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the intent service on the test thread, so its broadcasts exist before
        // the next step.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Reuses the same intent with a live-stream item, which the service refuses with an ERROR
        // broadcast.
        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM",
            new AudioItem(STREAM, "Live", "", AudioItem.TrackType.LIVE_STREAM));
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // RINGTONE_SET comes from the asset and ERROR from the stream, both as action suffixes
        // kept by the receiver.
        assertEquals("[RINGTONE_SET, ERROR]", events.toString());
    }

    @Test
    public void blinkerStartedTwiceTicksOnceAPeriodAndStopsWhenStopped() {
        int[] ticks = new int[1];
        Blinker blinker = new Blinker(() -> ticks[0]++);
        blinker.start();
        // A second start while already running is checked to add no extra ticks.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // Two ticks in the first 1000 ms; stop then ends the ticking, so the next 1000 ms adds
        // none.
        assertEquals(2, ticks[0]);
        blinker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(2, ticks[0]);
    }
}
