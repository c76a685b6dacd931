/*
 * Shows audio tracks in a RecyclerView and drives a bound AudioService to play them, with play,
 * pause, previous, next, shuffle, repeat and seek controls. The list is either built from resource
 * arrays or, when expandable, loaded and expanded by the Audio48810_PlaylistManager service, which
 * answers through local broadcasts. onStart binds the player and registers receivers that turn
 * service and manager broadcasts into UI updates, and onStop undoes both. Shuffle and repeat modes
 * persist in shared preferences. Row context menus lead to a track-information dialog, ringtone
 * setting behind permission prompts, sharing and cache actions.
 */
package syvito.somaligabay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import syvito.somaligabay.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity: provides lists of audio items that can be
 * played using the {@link AudioService audio service}
 */
public class Audio48810 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Mirrors the audio service's local broadcasts (playback state, position, now-playing text and
     * errors) into the on-screen controls. An instance is created and registered in onStart, and
     * unregistered and dropped in onStop, so broadcasts are only seen while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the bound service is playing this activity's own
            // list (same playlist per isSamePlaylist), so playback of some other list never
            // disturbs these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException if the STATE extra names no
                // PlaybackState constant, and NullPointerException if the extra is missing, so the
                // service must always send a valid constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new track's title, switches to the pause button (this
                    // list is playing, so setPlayPauseVisible shows pause), stops any pause blink
                    // and resets position and label to zero before the first POSITION_CHANGED
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (Audio48810.this.seekBar != null) {
                            Audio48810.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped zeroes the bar, shows the play button and blanks the title, except
                    // when the title already reads the no-track text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads duration, position and title from the service through
                    // updatePlaybackUi, which also starts the once-a-second progressUpdater chain.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts blinking the current-time label; a
                    // later Preparing, Playing or Stopped calls stopTitleBlink, which leaves the
                    // label visible.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                {
                    // Each state change redraws every row so anything the adapter derives from the
                    // playback state follows the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updatePlaybackUi or resetSeekBar finds it
                // again, so position broadcasts arriving in that window are dropped.
                if (Audio48810.this.seekBar != null) {
                    // The position is written to the bar on the same scale as the bar's max, which
                    // updatePlaybackUi sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int seekPos = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    Audio48810.this.seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }

            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text is shown as the no-track string rather than
                // leaving a blank title.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // While the service is stopped a non-empty text is blanked unless the label
                    // currently shows the no-track string, matching what the Stopped branch does
                    // with the title.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio48810.this.statusText != null) && (!Audio48810.this.statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a broadcast without
                // a message leaves the title unchanged.
                String msg = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives results from Audio48810_PlaylistManager: a loaded or expanded list replaces the
     * shown one and is handed to the service, a failed load triggers expansion from resources, and
     * an expansion error ends the refresh progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED answers the LOAD request sent by loadPlaylist when a saved copy was
            // read.
            if ("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerMatches is true only when a service is bound and it either holds no list
                // or holds one that isSamePlaylist as the current list; it is computed before
                // playlist is replaced, so it describes the old list.
                boolean playerMatches = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before playlist is reassigned because getRepeatMode and
                // getShuffleMode can fall back to the current list's modes; the loaded copy's own
                // modes are then overwritten with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is fetched from the manager's static current-playlist holder;
                // when that holder is null none of the updates below run.
                Playlist cachedList = Audio48810_PlaylistManager.getCurrentPlaylist();
                if (cachedList != null) {
                    playlist = cachedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter sees the list so the list's
                    // current index can first be moved to the track the service is playing.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateIndicators();
                    // The list, now carrying the modes just applied, is written back through the
                    // manager's SAVE action.
                    savePlaylist();

                    // update the player list if playlist is different
                    if (playerMatches) {
                        // audioService cannot be null here because playerMatches requires a bound
                        // service; the start position is reset to zero with the hand-over.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null)) {
                        // updatePlaybackUi never starts the blink, so it is restarted here when
                        // the service is paused on this list after the reload.
                        if ((isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))) {
                            startTitleBlink();
                        }
                    }
                }

            } else if ("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt from the resource arrays with
                // an EXPAND request.
                expandPlaylist();

            } else if ("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED mirrors the loaded case but does not save here, since
                // expandPlaylist asked the manager to save after expanding, and it ends the
                // refresh progress whether or not a list was returned.
                boolean playerMatches = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist cachedList = Audio48810_PlaylistManager.getCurrentPlaylist();
                if (cachedList != null) {
                    playlist = cachedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateIndicators();

                    // update the player list if playlist is different
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshProgress();

            } else if ("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The ERROR broadcast carries a PlaylistStatus name; valueOf throws on an unknown
                // name. Only ERROR_EXPANDING changes the UI, collapsing the refresh indicator.
                String statusName = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asset folder given to every playlist expander; onPrepareDialog prefixes asset paths with the
     * list's folder, and setRingtone passes it to SetRingtoneService.
     */
    private static final String PLAYLIST = "Audio48810/playlist_39";

    /**
     * Saved instance state: Last status text
     */
    private static final String STATUS_TEXT_SAVED_KEY = "StatusText";

    /**
     * Saved instance state: Pending audio item
     */
    private static final String PLAYLIST_SAVED_KEY = "GettingTrackInfo";

    /**
     * Saved instance state: Last error html
     */
    private static final String LAST_ERROR_7_HTML_SAVED_KEY = "LastBad7Html";

    /**
     * Saved instance state: Flag indicating if the Activity is currently showing track information
     */
    private static final String SHOWING_TRACK_INFO_SAVED_KEY = "ShowingTrackInfo";

    /**
     * Saved instance state: Track information: Title
     */
    private static final String TRACK_INFO_TITLE_SAVED_KEY = "TrackInfoTitle";

    /**
     * Saved instance state: Track information: Album
     */
    private static final String TRACK_INFO_ALBUM_SAVED_KEY = "TrackInfoAlbum";

    /**
     * Saved instance state: Track information: Artist
     */
    private static final String TRACK_INFO_ARTIST_SAVED_KEY = "TrackInfoArtist";

    /**
     * Saved instance state: Track information: Year
     */
    private static final String TRACK_INFO_YEAR_SAVED_KEY = "TrackInfoYear";

    /**
     * Saved instance state: Track information: SHOUTcast
     */
    private static final String TRACK_INFO_SHOUTCAST_SAVED_KEY = "TrackInfoShoutcast";

    /**
     * Saved instance state: Track information: Description
     */
    private static final String TRACK_INFO_DESCRIPTION_SAVED_KEY = "TrackInfoDescription";

    /**
     * Saved instance state: Track information: Scroll position
     */
    private static final String TRACK_INFO_SCROLL_Y_SAVED_KEY = "TrackInfoScrollY";

    /**
     * Saved instance state: Start progress when action button is ready
     */
    private static final String REFRESH_ACTION_BUTTON_PROGRESS_SAVED_KEY = "StartProgressWhenActionReady";

    /**
     * Saved instance state: Need refresh action button
     */
    private static final String REFRESH_ACTION_BUTTON_NEEDED_SAVED_KEY = "NeedRefreshAction";

    /**
     * Saved instance state: Playlist is expandable
     */
    private static final String PLAYLIST_IS_EXPANDABLE_SAVED_KEY = "PlaylistIsExpandable";

    /**
     * Dialog: track information
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Dialog: progress while getting track information
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Intent extra holding a track index to start playing once both list and service are
     * available; an absent extra reads as -1, meaning no auto-play.
     */
    private static final String AUTO_PLAY_TRACK_INTENT_KEY = "AutoPlayTrack";

    /**
     * The broadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Audio service broadcast receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Ringtone broadcast receiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist manager broadcast receiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flag: tracks whether or not the track information is being shown
     */
    boolean showingTrackInfo;

    /**
     * String: Shoutcast information text
     */
    String trackInfoShoutcast;

    /**
     * String: Track information title
     */
    String trackInfoTitle;

    /**
     * String: Track information album
     */
    String trackInfoAlbum;

    /**
     * String: Track information artist
     */
    String trackInfoArtist;

    /**
     * String: Track information year
     */
    String trackInfoYear;

    /**
     * String: Track information description
     */
    String trackInfoDescription;

    /**
     * View: Track information dialog View
     */
    private View trackInfoView;

    /**
     * Scroll position for the track information "scrollview"
     */
    int trackInfoScrollY;

    /**
     * The pending audio item which is either getting ready to prepare its metadata
     * or is in the process of loading its metadata in the background and we are waiting for it to
     * complete
     */
    AudioItem pendingItem;

    // an async task that gets track metadata
    TrackInfoTask metadataTask;

    // the last metadata html
    volatile String lastErrorHtml;

    // whether the playlist is expandable
    private boolean playlistExpandable;

    // play the first track once the playlist is set up
    private boolean playOnLoad;

    // checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it from the menu.
     */
    private boolean canShareMenu = false;

    private static boolean firstRun = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, held only while needRefreshAction keeps it in the menu; its action
     * view is expanded to show refresh progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu then
     * starts the progress once refreshMenuItem is found. It is saved and restored across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again at the next onPause.
     */
    private boolean retainingInstance;

    private MetadataLoader cacheSession;

    /**
     * Background color of the music-controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsColor;

    /**
     * Last text passed to setTrackTitle. It is compared with the no-track string to decide whether
     * a title may be replaced, and is saved in the instance state.
     */
    private String statusText;

    // the playlist shown in this activity
    private Playlist playlist;

    /**
     * The bound player, taken from the binder in onServiceConnected and cleared in onDestroy;
     * almost every control is a no-op while it is null.
     */
    private AudioService audioService;

    /**
     * Set and cleared by the cacheConnection callbacks.
     */
    private boolean cacheBound;

    /**
     * Cache service from cacheConnection; when it is null, the cache actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;

    /**
     * Background cache-reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheUpdateTask;

    /**
     * Looked up by updatePlaybackUi and resetSeekBar and set to null in onStop, so every user of
     * it must check for null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Cached title label; setting it to null (onStop, playTrack) makes the next updatePlaybackUi
     * rewrite the title from the service's now-playing text.
     */
    private TextView titleView;

    /**
     * Only one of playButton and pauseButton is visible at a time; setPlayPauseVisible switches
     * between them.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Stays -1 only until onCreate fills it from AppInfo.getAppId; it is passed to
     * AppInfo.getAppName when building share text.
     */
    int themeColor = -1;

    /**
     * Re-read from PodcastPreferences on every onStart so a change made in settings applies when
     * the screen returns.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showStatusToast, so a new mode message updates the same toast instead of
     * creating another one.
     */
    private Toast statusToast = null;

    /**
     * Tint for play, pause, previous, next, the title and time labels and the active shuffle and
     * repeat indicators; applyColors recomputes it.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the inactive shuffle and repeat indicators; applyColors starts it equal to
     * primaryColor.
     */
    private int secondaryColor = -536870913;

    /**
     * True from onServiceConnected until a disconnect or onStop; onStop only unbinds when it is
     * set.
     */
    private boolean serviceBound = false;

    /**
     * Marks a bind request in flight so onStart does not call bindService again before
     * onServiceConnected reports the connection.
     */
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu: each one decides whether its entry is added and
     * whether its selection is acted on.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    private boolean canShare = false;

    // toggles the visibility of the current time while blinking
    private boolean blinkOn = false;

    /**
     * Handler created with the activity on the main thread; track-info results and error runnables
     * are posted through it so they touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent; onServiceConnected or setupPlaylistAdapter, whichever
     * first finds both list and service, consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * On connect, adopts the service's copy of this list or gives the service this list, refreshes
     * the controls, then starts any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder exposes the service through serviceRef.get(), which can yield null, so
            // the code below and elsewhere checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that is the same playlist replaces the local object so
                // both share one index and state; an empty or missing service list receives this
                // activity's list. A different non-empty list is left playing untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play index takes precedence over playOnLoad, and both are cleared
                // so the track starts only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, records the cache service, selects the shared cache file and passes the
     * activity-specific cache file to mergeAndDelete; a disconnect also drops cacheSession.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio48810_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. It is started while
     * paused, and stopTitleBlink stops it and leaves the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag only flips once the label is found; with blinkOn starting false, the
                // sequence is hide, show, hide and so on.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and reschedules itself on the seek
     * bar; once isPlaying is false the chain ends, and a later Playing broadcast restarts it
     * through updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none. setProgress clamps the -1 into
                    // the bar's range, which leaves it at the start, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // After onStop sets seekBar to null, the next tick finds it null and does
                        // not reschedule, which ends the chain.
                        seekBar.postDelayed(Audio48810.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent activity is delegated to the static shared checker, called
        // with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio48810_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires click listeners and the RecyclerView, restores saved state,
     * then either builds the list from resources or asks the playlist manager for it. The service
     * binding and the broadcast receivers are set up later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setToolbarTitle(R.string.Audio48810_activity_title);

        // Inflates the controls layout into the ViewStub. NO_ID keeps the id declared in the
        // inflated layout instead of assigning a new one, so later lookups by R.id.music_controls
        // still find the bar.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View stubView = musicControlsStub.inflate();
            if (stubView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // click listeners for media buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn;

        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // click listener for shuffle and repeat indicators
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size means adapter changes do not resize the RecyclerView itself, so item updates
        // skip relayout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this); // use a linear layout manager
        recyclerView.setLayoutManager(layoutManager);

        // set color
        if (themeColor == -1) {
            // Computed once per instance; the value is later handed to AppInfo.getAppName when
            // share text needs the app name.
            themeColor = AppInfo.getAppId(this);
        }

        boolean isRestoring;
        // Restores what onSaveInstanceState wrote; the keys must match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_SAVED_KEY);
            lastErrorHtml = savedInstanceState.getString(LAST_ERROR_7_HTML_SAVED_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PLAYLIST_SAVED_KEY);
            // isRestoring is true when a track-info dialog was open or a metadata request was
            // pending, which changes the maximum age passed to loadPlaylist below.
            isRestoring = showingTrackInfo || (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_SAVED_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_SAVED_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_SAVED_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_SAVED_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_SAVED_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_SAVED_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_SAVED_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_SAVED_KEY);
            // The saved title is shown at once; setTrackTitle also stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(REFRESH_ACTION_BUTTON_PROGRESS_SAVED_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_BUTTON_NEEDED_SAVED_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_SAVED_KEY);

        } else {
            isRestoring = false;
        }

        // get intent extras
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not auto-play
        // the same track a second time.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the manager is already loading or expanding, no new request is sent; the result of
        // the one in flight arrives through PlaylistManagerReceiver.
        if (!Audio48810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio48810_track_types, R.array.Audio48810_track_files);
            // An expandable list is loaded from its saved JSON copy; if that fails the manager
            // answers PLAYLIST_NOT_LOADED, which triggers expansion.
            if (playlistExpandable) {
                // refresh for updates daily
                needRefreshAction = true;
                // A fresh start passes 86,400,000 ms (one day) as the maximum age; restoring a
                // dialog or a pending metadata request passes 0 instead.
                long maxAge = (!showingTrackInfo && !isRestoring) ? 86400000L : 0L;
                loadPlaylist(maxAge);

            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, without going through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST;
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio48810_track_files, R.array.Audio48810_track_titles,
                        R.array.Audio48810_track_descriptions, R.array.Audio48810_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                setupPlaylistAdapter();
            }

        } else {
            // After recreation playlistExpandable already came from the saved state, so it is
            // recomputed here only on a fresh start while a request is in flight.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio48810_track_types, R.array.Audio48810_track_files);
            }
            // Only an expansion in progress shows the refresh indicator; a plain load in progress
            // does not.
            if (Audio48810_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // adjust volume control to typical audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyColors derive the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the transport buttons, title and time labels with primaryColor and the shuffle and
     * repeat indicators with secondaryColor. A color of -1 means derive primaryColor from the
     * toolbar theme; if no toolbar theme resource is found, primaryColor keeps its previous value.
     */
    private void applyColors(int color)
    {
        // update colors as needed
        ImageView imageView;
        TextView textView;

        // colored parts of the UI
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor equals primaryColor unless a toolbar theme exists, in which case it is
        // computed from that themed context with primaryColor as the input.
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView btnImage;
        btnImage = (ImageView) findViewById(R.id.prev);
        if (btnImage != null) {
            btnImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btnImage = (ImageView) findViewById(R.id.next);
        if (btnImage != null) {
            btnImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btnImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btnImage != null) {
            btnImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        btnImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (btnImage != null) {
            btnImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives colors taken from the toolbar. A color other than -1 becomes the controls bar
     * background, and the dark primary color is always passed to applyColors, where -1 again means
     * derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int primaryColorDark)
    {
        if (color != -1) {
            controlsColor = color;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyColors(primaryColorDark);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Yields "audio_event", built from the lowercased activity type.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service, with BIND_AUTO_CREATE creating it if needed, and registers the
     * three local receivers. Each receiver is guarded by a null check so a repeated onStart does
     * not register it twice; onStop reverses all of it.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // read playerType each onStart() in case user changes it in Settings
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so another onStart before onServiceConnected
        // does not bind a second time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio48810.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service reference is held; if the bind is still
        // pending, onServiceConnected calls this again once connected.
        updatePlaybackUi();
    }

    /**
     * When an expandable list returns from the stopped state, the manager's last recorded status
     * decides the refresh: EXPANDED re-expands from resources, SAVED reloads the saved copy with a
     * one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio48810_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the scroll position, player state and current track before the activity may be
        // stopped.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // load ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable list, cancels cache syncing, unbinds the player, unregisters every
     * receiver and drops cached views so they are looked up afresh when the screen returns.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            // No save is sent while the manager is already saving or expanding; an expansion saves
            // when it finishes because expandPlaylist requests SAVE_AFTER_EXPANDING.
            if (!Audio48810_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds only after onServiceConnected has reported a connection, then clears both
        // binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes the next updatePlaybackUi rewrite the title from the service;
        // clearing seekBar also ends the progressUpdater chain on its next tick.
        titleView = null;

        seekBar = null;

        // onServiceConnected starts the blinking again when paused.
        stopTitleBlink();
        // Collapses the refresh indicator and clears progressWhenReady, so the indicator does not
        // reappear on return unless a new expansion asks for it.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running metadata request and drops the pending item and the service
        // reference before the base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService =  null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being kept for a configuration change; the next onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: the pending metadata item, track-info dialog state and
     * strings, refresh-progress flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save the pending audio item
        if (pendingItem != null) {
            outState.putParcelable(PLAYLIST_SAVED_KEY, pendingItem);
        }

        // save the last html doc
        outState.putString(LAST_ERROR_7_HTML_SAVED_KEY, lastErrorHtml);

        // save track info
        outState.putBoolean(SHOWING_TRACK_INFO_SAVED_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise no offset is written and onCreate restores 0.
        if (showingTrackInfo) {
            // update the scroll position, if possible
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_SAVED_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_SAVED_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_SAVED_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_SAVED_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_SAVED_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_SAVED_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_SAVED_KEY, trackInfoDescription);

        // handle the refresh action button progress
        outState.putBoolean(REFRESH_ACTION_BUTTON_PROGRESS_SAVED_KEY, progressWhenReady);
        outState.putBoolean(REFRESH_ACTION_BUTTON_NEEDED_SAVED_KEY, needRefreshAction);

        // cached playlistExpandable state
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_SAVED_KEY, playlistExpandable);

        // status text
        outState.putString(STATUS_TEXT_SAVED_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and then save
     * it as Audio48810_playlist.json. A list built from an expander carrying only the folder,
     * modes and class-name id is placed in the manager's static holder before the service starts,
     * and the resource ids travel as extras. The answer arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh indicator runs until then.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("syvito.somaligabay.Audio48810.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio48810_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAYLIST;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio48810_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48810_track_files);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48810_track_titles);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48810_track_descriptions);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48810_track_types);

        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48810_playlist.json");
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, restores the
     * saved scroll position, then, when both list and service exist, starts a pending auto-play
     * track or track 0 for playOnLoad.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;
            // The activity serves as context, row-click listener and context-menu listener; rows
            // use this activity's own row layout.
            adapter = new PlaylistAdapter(Audio48810.this, this, this, playlist, R.layout.audio_list_row_audio48810);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored on every list update, so a reload or refresh returns to
        // the last saved row.
        restoreListPosition();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (pendingAutoPlayTrack >= 0) {
            boolean playingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on a different list; a
            // playing service, or one paused on this list, keeps its track. Either way the pending
            // index is consumed, so with index 3 and the service paused on this list nothing plays
            // and the index becomes -1.
            if (audioService.isStopped() || (audioService.isPaused() && !playingCorrectPlaylist)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;

        } else if (playOnLoad) {
            boolean playingCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCorrectPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        playOnLoad = false;
    }

    /**
     * Called when a row is clicked in the {@link PlaylistAdapter}
     *
     * @param position Int
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = buildEventName();
        String activityTypeForAnalytics = getActivityTitleForAnalytics();

        // Logs a fixed Audio/Play analytics event labelled with this activity's name.
        Analytics.logEvent("Audio", "Play", "Audio48810");
    }

    /**
     * Marks trackIndex as current in the local list, checks that the adapter has an item there,
     * then hands the list to the service and sends its play action with the index. If the service
     * is not bound, the same intent is also used to bind; otherwise the controls are refreshed
     * immediately.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // A missing adapter or a null item ends the method here, after the local current index has
        // already been set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // play the selected track
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing titleView makes updatePlaybackUi take the title from the service's
            // now-playing text.
            titleView = null;

            // audioService can still be non-null while serviceBound is false after a disconnect;
            // binding again restores the connection, and onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // per-activity getPreferences file used for the list position.
        return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local list, updates the indicator, stores it
     * under REPEAT_MODE with a synchronous commit, and shows toastText when it is non-empty; menu
     * selections pass null so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // save state so it can be restored later
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showStatusToast(toastText);
        }
    }

    /**
     * Sets the mode on both the local list and the service's list, reshuffling each when switching
     * to SHUFFLE, then updates the indicator, stores PLAYLIST_MODE with a synchronous commit and
     * shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local list just shuffled.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // save state so it can be restored later
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showStatusToast(toastText);
        }
    }

    /**
     * The saved preference wins. The list, service and OFF fallbacks apply only when
     * getSavedRepeatMode returns null, which happens only if getPrefs returns null, because the
     * preference read itself defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order of fallbacks as getRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as OFF; valueOf throws IllegalArgumentException if the stored string
        // names no RepeatMode constant.
        return ((prefs != null)
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as SEQUENTIAL; valueOf throws IllegalArgumentException if the stored
        // string names no ShuffleMode constant.
        return ((prefs != null)
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null);
    }

    /**
     * Scrolls to the row index that saveListPosition stored in this activity's own preferences, or
     * 0 when none was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        // save the first *full* item in the list
        if (layoutManager != null) {
            // When no row is completely visible, for example an empty list, the index falls back
            // to 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by name, as copied from the service by
                        // syncServicePlaylist, together with the list's current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items according to
     * canShareMenu and needRefreshAction, and starts refresh progress that was deferred through
     * progressWhenReady now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (canShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // startRefreshProgress now finds refreshMenuItem, expands its action view and
                // clears progressWhenReady.
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Before each display, checks the submenu entries that match the effective shuffle and repeat
     * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;
        int itemId;

        // shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Shuffle entries, repeat entries without a playlist and
     * unknown items yield false, which passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int itemId = item.getItemId();
        String statusText;

        switch (itemId)
        {
            // -------------------------------------------------------------------------
            // options menu: share
            case R.id.share:
                // Share text prefers the service's now-playing title (unless it is the no-track
                // text) followed by a shareable URI, then the local current item formatted by
                // getNowPlayingText, and finally a generic message naming the app.
                statusText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only URIs the item reports as shareable are appended, separated by one space
                    // from any title.
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    statusText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                break;

            // -------------------------------------------------------------------------
            // options menu: current track
            case R.id.goto_current_track:
                // Always shows the same no-current-track toast, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before a refresh so setupPlaylistAdapter can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = buildEventName();
                String activityTypeForAnalytics = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio48810");
                break;

            // -------------------------------------------------------------------------
            // options menu: shuffle mode
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // -------------------------------------------------------------------------
            // options menu: repeat mode
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The controls are not changed here; any UI change comes through
                    // AudioServiceReceiver when the service reports its new state.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        // True when a service is bound and its list isSamePlaylist as this activity's list; every
        // broadcast AudioServiceReceiver handles is gated on this.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Populates the context menu for a long press on an {@link AudioItem}
     *
     * @param menu ContextMenu
     * @param position Int
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for a row. Each entry's group id selects the action in
        // onContextItemSelected, and its item id carries the row position.
        AudioItem item;

        // A missing list or an invalid position leaves the menu empty.
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone) {
            // The ringtone entry is added only when hasTelephony reports a phone radio.
            if (hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (canSetNotification) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id holding the row's track index. Groups 1 to 3
     * make sure write-settings and then storage permission are granted before setting a sound, 4
     * shares, 6 shows track info, 11 to 19 handle cache and playback actions, and unknown groups
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1: // ringtone
                if (canSetRingtone) {
                    // On API 23 and later WRITE_SETTINGS must be granted through the system screen
                    // first; requestWriteSettingsPermission sends the user there, and
                    // onActivityResult continues with the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // notification
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // alarm
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4: // share
                if (canShare) {
                    // Shares the row's text from getNowPlayingText, falling back to the app-name
                    // message when that text is empty; a missing list or item shows an error toast
                    // instead.
                    Intent intent = null;
                    String text;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio48810.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio48810.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingItem is what onPrepareDialog reads to start the metadata request
                        // when the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11: // cache and play now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and non-downloadable items are skipped without any feedback.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes matter because PLAY intents for different tracks
                        // differ only in extras, which PendingIntent matching ignores; with flags
                        // 0 an equal code would return the earlier PendingIntent with its old
                        // track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // let the cache service start playback once the file is available
                        Intent playServiceIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", itemId);
                        playServiceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playServiceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playServiceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio48810_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playServiceIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent of the saved playlist file, alongside the playlist id and manager
                        // prefix.
                        Intent loadIntent = Audio48810_PlaylistManager.createLoadIntent(this, "Audio48810_playlist.json");
                        playServiceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if (resultIntent != null) {
                            // once the file is downloaded, resultIntent will be activated
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, resultIntent);
                            } else {
                                Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(serviceIntent);
                            }
                            String eventName2 = buildEventName();
                            String activityTypeForAnalytics2 = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio48810");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // cache in background
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Queues a background download of the row without arranging playback.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13: // stop/cancel
                // A download is cancelled only through a bound cache service; with none bound this
                // does nothing.
                if (playlist != null) {
                    // cancel the download
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track and log a play event.
            case 14:
                {
                    playTrack(itemId);
                    String eventName = buildEventName();
                    String activityTypeForAnalytics = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48810");
                }
                break;

            case 15:
                {
                    playTrack(itemId);
                    String eventName = buildEventName();
                    String activityTypeForAnalytics = getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48810");
                }
                break;

            case 16: // pause
                if (audioService != null) {
                    // Pause and stop act only when the service is on this list and the row is its
                    // current track; startPosition and auto-resume are reset before the action is
                    // sent.
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18: // seek to beginning of track
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshAdapter = false;

                    // For the current track, playback seeks to 0 and the cached progress for its
                    // URI is zeroed; for any other row only the cached progress is zeroed, which
                    // needs the cache service. Rows are redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        refreshAdapter = true;
                    } else {
                        // move the cached marker for this item as well
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                            refreshAdapter = true;
                        }
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete downloaded/cached
                // Deletes the row's cached file directly, or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sound type awaiting a permission result (1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu groups); -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Track index that goes with pendingRingtoneType; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Records the pending action, then sets the sound at once if storage writes are already
     * granted, or requests the permission, first through an explanation dialog when the platform
     * advises one. The sound type doubles as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private void requestStoragePermission(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both dialog buttons share this listener, so which is what tells yes
                            // from no.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // try again to request the permission
                                    ActivityCompat.requestPermissions(Audio48810.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

                return;

            } else {
                // no explanation needed; make a direct request for the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }

        } else {
            // permission already granted
            switch (type)
            {
                case 1: // ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // On the granted path no callback follows, so the pending values are cleared
            // immediately.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Yes and No are both wired to okListener, which must branch on the button id; cancelling the
     * dialog goes to cancelListener.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, okListener)
            .setNegativeButton(android.R.string.no, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Callback: results of a permission request
     *
     * @param requestCode Int
     * @param permissions String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 are sound types from requestStoragePermission. An empty
        // grantResults, as after an interrupted request, or a denial sets nothing. Pending values
        // are cleared for every code, including those passed to the base class.
        switch (requestCode)
        {
            case 1: // ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // got the permission
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // got the permission
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // got the permission
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Explains why system-settings access is needed and, on yes, opens the system write-settings
     * screen for this package. The result returns to onActivityResult with code 50, which retries
     * through requestStoragePermission if access is now granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showMessageDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            final String packageName = "syvito.somaligabay";
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI restricts the settings screen to this app.
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M), writing system settings needs no runtime grant, so it counts as
        // allowed.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this) : true);
    }

    /**
     * Receives fetched metadata and clears the request state at once, then, through the UI
     * handler, closes the progress dialog, fills the track-info strings from the item and any
     * Shoutcast data, and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // dismiss the progress dialog
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // update the track information
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // three sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly filled info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastErrorHtml; a null url never counts as new.
     */
    private boolean isNewTrackInfo(String url)
    {
        return ((url != null) && !url.equals(lastErrorHtml));
    }

    /**
     * Builds the two managed dialogs: the track-info AlertDialog around a freshly inflated view
     * kept in trackInfoView, and an indeterminate progress dialog whose cancel aborts the metadata
     * task. Their content is filled in onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog alertDialog;

        switch (id)
        {
            default:
                alertDialog = super.onCreateDialog(id);
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's inner views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int ok)
                        {
                            // forget showing the track info
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface cancel)
                        {
                            // forget showing the track info
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                alertDialog = new ProgressDialog(this);
                ((ProgressDialog)alertDialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)alertDialog).setIndeterminate(true);
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling matters only while a metadata task exists; removeDialog
                        // discards the dialog so the next show builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
        }
        return alertDialog;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the stored strings
     * into trackInfoView, hiding heading, divider and text of each empty section; for the progress
     * dialog it starts the metadata request for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView;
        View heading;
        View line;
        ScrollView scroller;

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Without showingTrackInfo or an inflated view there is nothing to fill.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            // set the title
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    // An empty title shows a placeholder string instead of a blank line.
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // artist
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section appears only when its text is non-empty, and its heading, divider line
            // and text are shown or hidden together; album, year, Shoutcast and description follow
            // the same pattern.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a post so it runs after the new text is laid
                    // out; an immediate scrollTo would be limited by the old content height.
                    scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        final ScrollView scrollView = scroller;
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // A missing pending item, for example after a cancel, is handed to
            // Audio48810_TrackInfoErrorRunnable instead of starting a request.
            AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio48810_TrackInfoErrorRunnable(this));
                }
                return;
            }

            // load data for this item, or stream
            if (item.type.isLiveStream()) {
                if (isNewTrackInfo(item.uri)) {
                    pendingItem = item;
                    // pendingItem stays set while the task runs so onSaveInstanceState can store
                    // it and the request can start again after recreation.
                    Audio48810_StreamInfoCallback streamResultCallback = new Audio48810_StreamInfoCallback(this, item);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamResultCallback);
                    // metadataTask is kept so cancelling the progress dialog or onDestroy can
                    // cancel the request.
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});

                } else {
                    // no metadata to request, show (possibly empty) Shoutcast info
                    showTrackInfo(item, ShoutcastInfo.empty());
                }

            } else {
                // Files are read either as packaged assets or fetched remotely; both tasks report
                // to a listener built with this activity and the item.
                pendingItem = item;
                Audio48810_TrackInfoListener metadataResultCallback = new Audio48810_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    // start asset metadata request as an async task
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataResultCallback);
                    metadataTask = assetInfoTask;
                    try {
                        String path = item.uri;
                        // Asset paths are relative to the list's folder; a null or empty folder
                        // uses the uri unchanged. For example folder music and uri a.mp3 open
                        // music/a.mp3.
                        String folder = (playlist != null) ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd throws an IOException for a missing asset and also for one stored
                        // compressed, which cannot be opened as a file descriptor.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                    } catch (IOException e) {
                        e.printStackTrace();

                        // The request is abandoned: with no task and no pending item left,
                        // onSaveInstanceState stores nothing that would restart it.
                        metadataTask = null;
                        pendingItem = null;

                        // show asset location error
                        if (handler != null) {
                            handler.post(new Audio48810_TrackInfoFallbackRunnable(this, item));
                        }
                    }

                } else {
                    // start remote metadata request as an async task
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataResultCallback);
                    metadataTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * On return from the write-settings screen, a granted permission with a pending action
     * continues with the storage-permission step; otherwise the pending action is dropped. Every
     * result then also goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        // try again to perform the action
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than PHONE_TYPE_NONE does.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks storage, the index and the item type, then hands the item, its folder and the
     * RingtoneManager type to SetRingtoneService; each failed check shows a toast instead.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (!isStorageMounted()) {
            // getRingtoneTypeName throws IllegalArgumentException for anything but the three
            // RingtoneManager types, so callers must pass one of them.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();

        } else {
            AudioItem item;
            if (playlist != null) {
                // An invalid index yields no item and the could-not-get-item toast.
                item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only or absent external storage counts as unavailable.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Formats an item for sharing: title, then album, artist and year in parentheses joined by
     * commas, then a shareable URI, all wrapped in the listening_to string. A null item passes an
     * empty argument to listening_to. Example: title T, album A, no artist, year Y gives T (A, Y)
     * before the URI.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String statusText = "";

        // set the text if possible
        if (audioItem != null) {
            statusText = audioItem.title;
            // An untitled item falls back to its uri alone, with no details in parentheses and no
            // second copy of the URI appended.
            if ((statusText == null) || (statusText.length() <= 0)) {
                statusText = audioItem.uri;
                if ((statusText != null) && (statusText.length() > 0)) {
                    statusText = audioItem.uri;
                } else {
                    statusText = "";
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                hasAlbum = ((album != null) && (album.length() > 0));
                hasArtist = ((artist != null) && (artist.length() > 0));
                hasYear = ((year != null) && (year.length() > 0));
                // Only the present details are joined: artist and year alone give (artist, year),
                // year alone gives (year).
                if (hasAlbum || hasArtist || hasYear) {
                    statusText += " (";
                    if (hasAlbum) {
                        statusText += album;
                        if (hasArtist) {
                            statusText += (", " + artist);
                        }
                        if (hasYear) {
                            statusText += (", " + year);
                        }
                    } else if (hasArtist) {
                        statusText += artist;
                        if (hasYear) {
                            statusText += (", " + year);
                        }
                    } else if (hasYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Called when an on-screen control is clicked (e.g. play, pause)
     *
     * @param v View
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        String eventName;
        String activityTypeForAnalytics;

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list and the local current index, or 0 without a
                // list, which need not be the track the service last played.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // play the selected track
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                eventName = buildEventName();
                activityTypeForAnalytics = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48810");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.prev) {
            // audioService is non-null whenever isPlayingPlaylist is true, so the previous and
            // next actions can use it directly.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else {
                // playlist is not playing/is not in memory
                if (playlist != null) {
                    // Without a playing service only the local current index moves and rows are
                    // redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);

            } else {
                // playlist is not playing/is not in memory
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu is not built
     * yet, the request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and forgets any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * While the service has a track from this list, the bar spans its duration and shows its
     * position, and the once-a-second updater starts if it is playing; otherwise everything resets
     * to 0:00, the no-track title and redrawn rows.
     */
    private void updatePlaybackUi()
    {
        // The bar is always looked up again because onStop clears it; a layout without one returns
        // before anything else is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            // start updating the track position
            if (audioService.hasTrack()) {
                int duration;
                int position;

                // The bar spans 0 to the track duration, so service positions map directly onto
                // progress.
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the label was dropped, nothing was
                // set, or it shows the no-track text, so an error message shown by the receiver is
                // not overwritten.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));

                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // postDelayed on the bar starts the progressUpdater chain, which keeps going
                    // while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                seekBar.setProgress(0);
            }

            // The seek listener is installed again on each call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only when the service is on this list; setProgress
                    // calls from the updater also reach this listener but are ignored.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            // audioService is non-null in this branch because the enclosing condition checked it.
            setPlayPauseVisible(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            // Resetting the title to the no-track text lets a later updatePlaybackUi replace it
            // with the service's now-playing text.
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read Audio48810_playlist.json, passing maxAge in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent("syvito.somaligabay.Audio48810.PlaylistManager.action.LOAD",
                null, this, Audio48810_PlaylistManager.class);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48810_playlist.json");
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Places the current list in the manager's static holder, then requests SAVE to the same file
     * name used by load and expand.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("syvito.somaligabay.Audio48810.PlaylistManager.action.SAVE",
                null, this, Audio48810_PlaylistManager.class);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48810_playlist.json");
        Audio48810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void setPlayPauseVisible(boolean isPlaying)
    {
        // Pause is shown only when isPlaying is true and the service is on this list; in every
        // other case play is shown, so exactly one is visible when both buttons exist.
        boolean showPause = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only re-tints the button with primaryColor; any other mode restores the shuffle icon
     * tinted with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // fall through
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primaryColor; OFF and anything else show the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // fall through
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showStatusToast(String toastText)
    {
        // Null or empty text shows nothing.
        if ((toastText == null) || (toastText.length() <= 0)) {
            return;
        }

        if (statusToast == null) {
            // Created on first use with empty text; setText below fills in the message.
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (statusToast != null) {
            statusToast.setText(toastText);
            statusToast.show();
        }
    }

    private void setTotalTime(String timeText)
    {
        // The label is looked up once and cached; a layout without it is skipped silently.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText)
    {
        // Cached like the total-time label; the blink timer and stopTitleBlink also depend on this
        // field being set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when no title view exists, because other code compares it
        // with the no-track string.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void stopTitleBlink()
    {
        // Acts only once currentTimeView has been looked up, and leaves the time visible.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        // Called on Paused broadcasts, on reconnection and after a reload while the service is
        // paused on this list.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * True only when a cache service is bound, path is non-empty and the file the service maps it
     * to exists on disk; CacheSyncTask uses it to check cache entries.
     */
    private boolean cacheFileExists(String path)
    {
        // Short-circuiting keeps a null or empty path from reaching getFilePath.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void resetSeekBar()
    {
        // Zeroes the bar and the current-time label while leaving the total time and the bar's max
        // as they were.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // hands the given playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Re-indexing is skipped when the service's list isEqualTo the activity's list. A
                // service list that is not the same playlist as newPlaylist stops the method
                // before any hand-over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if its item matches the service's
                    // current item; otherwise the current item is searched in the new list by
                    // item, then by uri, giving -1 when not found.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // locate the item the service is playing instead
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateIndicators()
    {
        // Redraws both indicators from the effective modes, which come from the saved preferences
        // whenever those can be read.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Background pass that reconciles the cache service's entries for this list with disk and
     * playback: retained entries lose retain when caching is off or the file is gone, finished
     * downloads gain retain or revert to NONE, queued ones start when the network allows, and the
     * current track gets PLAYING, STREAMING or PAUSED. It returns whether anything changed so
     * onPostExecute can redraw rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose list, services and cacheFileExists the task reads from its background
         * thread.
         */
        Audio48810 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            int size;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachesEnabled = NetworkState.isCacheAllowed();
                boolean queueEnabled = NetworkState.isAvailable();
                AudioItem playingItem;

                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared instead, so
                    // no row counts as current.
                    playingItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(playingItem);

                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem ci = activity.cacheService.getItem(key);
                                // A retained entry keeps retain only while caching is allowed and
                                // its file still exists.
                                if (ci.retain) {
                                    if (!(cachesEnabled && activity.cacheFileExists(ci.fileName))) {
                                        activity.cacheService.setRetain(key, false);
                                        changed = true;
                                    }

                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    // set retain if the download completed and
                                    // existence check succeeds (caches enabled),
                                    // otherwise revert to NONE state
                                    if (cachesEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.cacheService.setRetain(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState status = ci.state;
                                // Queued entries start downloading only when the network is
                                // available and the item is downloadable and not a live stream.
                                if (queueEnabled && (status == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track on this list becomes STOPPED.
                                    if (!matchesPlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(key, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry is then set from the service's live state,
                            // whether or not it already had an entry.
                            if (matchesPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused is left
                                    // as it is and does not mark a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(key, CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only retain and DOWNLOADED states are reconciled; playback
                    // states stay as they are.
                    size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem ci = activity.cacheService.getItem(key);
                                if (ci.retain) {
                                    if (cachesEnabled && activity.cacheFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetain(key, false);

                                } else {
                                    if (ci.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachesEnabled && activity.cacheFileExists(ci.fileName)) {
                                        activity.cacheService.setRetain(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Rows are redrawn only when the pass changed an entry and the task was not cancelled.
            if (!isCancelled() && ((Boolean)result == true) && (activity.recyclerView != null)) {
                // the cache entries have been modified so update the adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
