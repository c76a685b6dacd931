/*
 * Shows an audio playlist in a RecyclerView with playback controls, and sends play, pause, stop,
 * seek and mode changes to a bound AudioService, whose local broadcasts are mirrored back into the
 * controls. The playlist is built directly from string-array resources. When Playlist.isExpandable
 * says so, Audio122533_PlaylistManager instead loads, expands and saves it as a JSON file, and its
 * broadcasts swap the resulting Playlist into this activity and into the service. onStart binds
 * the player and registers three local receivers, and onStop saves an expandable list, unbinds and
 * unregisters, so everything tied to them is live only between those calls. Context menu entries
 * drive track info dialogs, ringtone setting through a chain of permission requests, sharing, and
 * cache downloads through AudioCacheService. Shuffle and repeat choices are kept in a private
 * preferences file and take precedence over the modes of any loaded playlist.
 */
package syvito.somaligabay;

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

import syvito.somaligabay.AudioService.PlaybackState;
import syvito.somaligabay.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Activity that plays the tracks of an audio playlist.
 */

public class Audio122533
        extends AndromoActivity  // custom activity with toolbar, ads etc.
        implements View.OnClickListener,    // for playback control buttons
        PlaylistAdapter.ItemClickListener,  // for handling clicks on playlist
        PlaylistAdapter.ContextMenuListener // for creating context menu
{
    private static boolean firstInstance = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen
     * registered under the key "material" can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // background color of the playback controls taken from the toolbar swatch
    private int swatchColor;
    // text currently shown as track title
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it can still hold the service from the previous binding while
     * serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it
     * when it is null, and onStop unregisters it and sets it back to null. ringtoneReceiver and
     * playlistReceiver follow the same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are set when cacheConnection connects. Code that talks to
     * the cache service checks audioCacheService for null, and where an intent fallback exists it
     * uses startService instead.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states with files and the player; onStop cancels it
     * and drops the reference.
     */
    private PlaybackSyncTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved across recreation, reapplied
     * after layout in onPrepareDialog, and reset to 0 whenever new track info arrives.
     */
    int trackInfoScrollY;
    /**
     * These six fields hold the texts of the track info dialog: title, album, artist, year, stream
     * status and description. A null or empty value hides that section, and each is written to and
     * read back from the saved instance state under a matching key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // the item whose track info is currently being requested
    AudioItem pendingItem;
    /**
     * The running fetch for the track info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and the result paths set it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Text recorded by the last failed stream metadata request. isDifferentFromLast compares a
     * live stream's uri against it to decide whether to fetch again. It is volatile so that a
     * write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It selects the load,
     * expand and save paths in onCreate, onRestart and onStop, and it survives recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready.
     * refreshPlaylistAdapter or onServiceConnected clears it after acting on it.
     */
    private boolean playFirstPending;
    // true while the activity instance is retained for a configuration change
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while the menu contains it. startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    // refresh animation must start as soon as the refresh menu item exists
    private boolean progressPending;
    // flag for need for showing the refresh item on action bar
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is open. It is saved so that a recreated activity knows the
     * dialog must be shown with current content, and it makes onCreate request the playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected finds a matching list in the service,
     * this field holds that same object, so index changes made here are seen by the service.
     */
    private Playlist playlist;
    private MetadataLoader cacheObserver;
    /**
     * seekBar and titleView are cleared in onStop, and updatePlaybackUi and setTrackTitle look
     * them up again. A null titleView also tells updatePlaybackUi to reread the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Id passed to AppInfo.getAppName for the fallback share message. It stays -1 until onCreate
     * fills it from AppInfo.getAppId.
     */
    int stationIndex = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone
     * request that is waiting for a permission; -1 means nothing is pending. They carry the
     * request across the system permission dialog and the write-settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen.
     */
    private Toast statusToast = null;
    // color for media player buttons
    private int primaryColor = 0xDFFFFFFF;
    // color for disabled and alternative buttons
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    // set before bindService() because onServiceConnected() may be called before it returns
    private boolean bindPending = false;
    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and their
     * handlers. shareMenuEnabled decides whether the toolbar keeps the share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * The visibility that the Blinker runnable applies next to the current time label; it flips on
     * each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the main thread. Task callbacks use it to
     * reach dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate, as returned by Display.getRotation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It waits
     * until both the service and the playlist exist, and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. Each connection reconciles this screen's playlist with the
     * service's before any pending auto play starts, so the index sent with the play intent refers
     * to the list the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the app's ServiceBinder, and serviceRef.get() yields the running
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are redrawn first, so they show the service state even when no playlist
            // has been loaded yet.
            updatePlaybackUi();

            // A service paused on this screen's list makes the elapsed time blink again, since
            // onStop stopped the blinking.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                blinkTime();
            }

            if (playlist != null && audioService != null) {
                // When the service already holds this list by isSamePlaylist, the service's object
                // is adopted so both sides share the current index and player state. A service
                // holding some other non-empty list is left alone and keeps playing it.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        // The start offset is reset to 0 and auto resume is turned off, the same
                        // as playQueueItem does before handing over a list.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // update current track icon via adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, gets this screen's list, so the
                    // play button has something to start.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // start playing the requested item after opening the activity
                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent wins over playFirstPending. Both are
                    // cleared, so the reconnect made by the next onStart does not restart
                    // playback.
                    playQueueItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playQueueItem(0);
                    playFirstPending = false;
                }
            }

            // Redraws the shuffle and repeat icons now that the service can serve as a fallback
            // source of modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its old value until onDestroy or the next
            // connection.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service, used directly by the download, cancel, delete and progress
     * actions and by PlaybackSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects audio_cache.dat as the working file before mergeAndDelete is handed this
            // activity's own Audio122533_cache.dat.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio122533_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each time the Blinker runs this body, the current time label alternates between visible and
     * invisible. It does nothing before the label has been looked up.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second, writing the position to the seek bar and the time label.
     * It reposts itself only while the service reports playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, and the label then
                    // shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The seek bar's own message queue schedules the next tick 1000 ms later;
                        // if seekBar has been cleared by onStop, no further tick is posted.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio122533_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores the track info state, and then picks the playlist
     * source. That is a background load of the saved JSON file when the resources need expanding,
     * or a Playlist built on the spot from the string arrays. Nothing is played here:
     * autoPlayTrack and playFirstPending are acted on later by onServiceConnected or
     * refreshPlaylistAdapter, whichever finds both the service and the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart go through this local manager, so only broadcasts
        // sent inside the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio122533_activity_title);

        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id it has in the music_controls
            // layout.
            view.setInflatedId(-1);
            View nowPlayingView = view.inflate();
            // The stub is hidden if inflation produced no view.
            if (nowPlayingView == null) {
                view.setVisibility(View.GONE);
            }
        }

        // set button click handlers
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // This activity is the click listener for all control buttons, and onClick dispatches
            // on the view id. Buttons missing from the layout are skipped.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, which lets it skip a full relayout
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = AppInfo.getAppId(this);
        }

        // Set when the saved state shows that a track info fetch was running; it forces a fresh
        // playlist load below.
        boolean tryToStartPlaying = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a track info fetch was in progress when the previous instance
            // went away.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                tryToStartPlaying = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the visible title at once, before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent's auto play request is used only on a fresh start. After recreation it is
        // skipped, so a rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No automatic play of the first track at creation; only an explicit AutoPlayTrack starts
        // playback.
        playFirstPending = false;

        // While the playlist manager is already loading or expanding, no new request is made, and
        // its broadcast to playlistReceiver delivers the result.
        if (!Audio122533_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio122533_track_types, R.array.Audio122533_track_files);
            // An expandable list is never built here. It arrives through PLAYLIST_LOADED, or
            // through PLAYLIST_NOT_LOADED followed by an expansion.
            if (playlistExpandable) {
                // fetch, expand and save playlist if out of date
                refreshAvailable = true;

                // Example: with neither condition set, maxAge is 24 * 60 * 60 * 1000 = 86,400,000
                // ms, so a saved copy younger than a day is acceptable. A maxAge of 0 is passed
                // when a track info request or dialog must be restored.
                long maxAge;
                if (tryToStartPlaying || showingTrackInfo) {
                    maxAge = 0;
                } else {
                    // one day
                    maxAge = 24L * 60 * 60 * 1000;
                }
                requestPlaylistLoad(maxAge);
            } else  // playlist is not expandable
            {
                // build the playlist from the xml resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The list is built on the main thread from four parallel string arrays indexed by
                // track. The folder is prefixed to asset uris when track info is read, and it is
                // passed to SetRingtoneService.
                builder.folder = "Audio122533/playlist_27";

                builder = builder.fromResources(
                        this,
                        R.array.Audio122533_track_files,
                        R.array.Audio122533_track_titles,
                        R.array.Audio122533_track_descriptions,
                        R.array.Audio122533_track_types
                );

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the preferences first, so a new list honours the user's last
                // shuffle and repeat choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, which is also sent as PLAYLIST_ID in the
                // download auto-play intent.
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else  // the playlist manager is still working on the playlist
        {
            // On a fresh start the flags are not known yet, so they are computed; after recreation
            // they came from the saved state.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio122533_track_types, R.array.Audio122533_track_files);
            }

            // Only an expansion shows the refresh animation; a plain load runs without it.
            if (Audio122533_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_ constants.
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        // onToolbarSwatchReady recolors the controls if a swatch arrives later.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor on play, pause, prev, next and the title and time texts, and
     * secondaryColor on the shuffle and repeat indicators. Icons are tinted with SRC_IN, so only
     * the icon's shape takes the color. A foregroundColour of -1 means the primary color comes
     * from the toolbar theme. When that theme attribute is unset (resource id 0), primaryColor
     * keeps its previous value, which starts at 0xDFFFFFFF.
     */
    private void applyToolbarColors(int foregroundColour) {
        // -1 means: take the color from the toolbar theme
        if (foregroundColour == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = foregroundColour;
        }

        // Without a toolbar theme the secondary color equals the primary one; with a theme,
        // ThemeUtils derives it from the primary color.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // color the buttons
        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives colors extracted for the toolbar. A primaryColour of -1 means none was found, so
     * the controls background is left as it is, while the foreground still goes through
     * applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColour, int foregroundColour) {
        if (primaryColour != -1) {
            this.swatchColor = primaryColour;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(foregroundColour);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and registers the receivers. The bind is skipped when already bound, or
     * when an earlier bindService call is still waiting for onServiceConnected, which bindPending
     * tracks.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            // The START intent with player type 0 is bound with BIND_AUTO_CREATE, so the service
            // is created if it is not running and stays alive at least as long as the binding.
            Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register receiver that gets actual audio service status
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

        // register receiver that gets SetRingtoneService status
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register receiver that gets playlist manager status
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference is held; onServiceConnected redraws
        // them once the binding is live.
        updatePlaybackUi();
    }

    /**
     * Runs only when coming back from the stopped state, and acts only for an expandable list: it
     * refreshes the ads and then branches on the manager's stored status. EXPANDED starts a new
     * expansion through expandPlaylist. SAVED requests a load, where a copy older than 86,400,000
     * ms counts as out of date. Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio122533_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // reload playlist if older than one day
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The first fully visible row is stored each time the screen leaves the foreground, so the
     * list reopens at the same place.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // onRetainCustomNonConfigurationInstance, which runs later during a configuration change,
        // sets it back to true.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads can load after creation, so the content ad is loaded again into the same container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the sync task, unbinds, unregisters the three receivers, and drops the
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio122533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistAsync();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only when bound. bindPending is cleared as well, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            bindPending = false;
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

        // Dropping these views makes the next updatePlaybackUi look them up again and reread the
        // title from the service.
        titleView = null;
        seekBar = null;

        // onServiceConnected starts the blinking again when paused.
        stopBlink();

        // Collapses the refresh action view and clears progressPending, so a stopped screen shows
        // no refresh in progress.
        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch so that its callback no longer acts on this instance's dialogs,
     * and releases the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // mark that the next instance is created by a configuration change
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes each field that onCreate reads back, under the same keys. The dialog's scroll offset
     * is read live only while the dialog is showing; otherwise no offset is written and onCreate
     * defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the playlist manager an empty Playlist that carries the folder, the modes and the id,
     * plus the resource ids of the four track arrays, and starts it with the EXPAND action.
     * SAVE_AFTER_EXPANDING makes the manager write Audio122533_playlist.json itself. The result
     * comes back as PLAYLIST_EXPANDED or ERROR, and playlistReceiver stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        // the playlist manager service expands the playlist in the background and saves it
        Intent intent = new Intent("syvito.somaligabay.Audio122533.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio122533_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio122533/playlist_27";

        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // The manager reads this static current playlist as the template for the expansion, and
        // the receiver later reads the result from the same slot.
        Audio122533_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio122533_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio122533_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio122533_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio122533_track_types);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio122533_playlist.json");

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity three times as context and
     * listeners, or swaps the list into the existing adapter, and then scrolls to the saved row.
     * With the service known, a pending auto play starts only when the service is stopped, or
     * paused on a different list, so playback in progress is not interrupted; the request is
     * dropped either way. Example: AutoPlayTrack 2 while the service plays another list starts
     * nothing and resets autoPlayTrack to -1, while a stopped service starts track 2.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio122533
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // should we start playing
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // only interrupt playback if this is different playlist
                // or if we are stopped and want playback to begin immediately
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // This parses as stopped || (paused && !isCurrentList), since && binds tighter
                // than ||.
                if ((audioService.isStopped())
                        || (audioService.isPaused()) && (!isCurrentList)) {
                    playQueueItem(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || (audioService.isPaused()) && (!isCurrentList)) {
                    playQueueItem(0);
                }
            }

            // Cleared only when the service exists; without it, both requests stay for
            // onServiceConnected.
            playFirstPending = false;
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored. Otherwise the tapped
     * track is played and a Play event is logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;

        playQueueItem(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio122533");
    }

    /**
     * Makes index the current track of this list. If the adapter has an item there and the service
     * is known, it hands the list to the service and sends the play action with TRACK_INDEX
     * through startService, so playback continues after this activity unbinds. The index is stored
     * on the playlist even when nothing is sent.
     */
    private void playQueueItem(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updatePlaybackUi reread the title from the
            // service's now-playing text.
            titleView = null;

            // When not yet bound, the same play intent is used for binding, and onServiceConnected
            // then redraws the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            // update UI immediately, that's more responsive
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat choices. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode in each place that holds it: the service, this list, the indicator,
     * and the REPEAT_MODE preference stored as the enum name, which getSavedRepeatMode parses
     * back. commit writes synchronously on the calling thread. A null or empty message shows no
     * toast, which is what the menu paths pass.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
        // set status in audio service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // set status in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // save this for later
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders this list, and reorders the service's list only when
     * hasSameOrder reports it does not already match this one. A list shared with the service is
     * therefore not shuffled twice in a row. Turning shuffle off sets the mode but calls no
     * reorder here. The choice is stored as PLAYLIST_MODE by enum name.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        // set status in playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // set status in the playlist of the audio service
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = mode;

            // shuffle the service playlist unless it matches ours
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isSame = false;
                if (playlist != null) {
                    isSame = list.hasSameOrder(playlist);
                }

                if (!isSame) {
                    list.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // save this for later
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. Since getSavedRepeatMode defaults to OFF, it returns null only
     * when no preferences object is returned; only then do this list, the service and finally OFF
     * count.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode. The stored default is SEQUENTIAL, so the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Parses the stored enum name. Enum.valueOf throws IllegalArgumentException if the stored text
     * names no RepeatMode constant, and getSavedShuffleMode behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved. It runs each
     * time the adapter receives a list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list or a row taller than the screen, and 0 is stored then. The player state
     * name and the current index of this list are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstFullyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstFullyVisible == -1) {
                firstFullyVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstFullyVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Removes the share and refresh items when their flags are off. If an expansion began before
     * the menu existed, progressPending is set, and the animation starts now that refreshMenuItem
     * exists. The menu is finished through the base activity's three-argument onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // if there was a refresh asked for, show the item
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens, so changes made with the indicator buttons show up there. Repeat maps ONE_TRACK
     * to single, ALL_TRACKS to all, and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem chosen = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (chosen != null) {
                    chosen.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items it handled; other items go to the superclass. The two shuffle entries
     * leave handled false, so after the mode is applied they are passed to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio122533");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a loaded list; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                // call helpers so that both preferences and playlist class are updated
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text plus a shareable uri;
                // failing that, from this list's current item through describeItem; failing that,
                // from the app name. Example: now-playing "Song" with a shareable uri u gives
                // listening_to("Song") + " " + u.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playingTrack = audioService.getNowPlayingText();

                    // The placeholder no_track text counts as nothing playing.
                    if (playingTrack != null && playingTrack.length() > 0 && !playingTrack.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, playingTrack);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                // if nothing is playing
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                }
                // A plain-text ACTION_SEND lets the system offer any app that accepts shared text.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(i);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes through startService with the service's stop action rather than
                // through a direct method call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when both sides exist and the service's list is this screen's list by isSamePlaylist.
     * Most controls talk to the service only when this holds, and the service receiver drops every
     * broadcast otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds entries whose group id selects the action in onContextItemSelected: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. The item id is the track index, so
     * the handler gets the track back from getItemId. Invalid indexes get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony counts a missing telephony
            // service as present.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group and item id set by the context menu. Groups 1 to 3 start the ringtone
     * permission chain, 4 shares, 6 opens track info, and 11 to 19 cover download with play,
     * download, cancel, play, pause, stop, rewind and delete. An item id of -1 and unknown groups
     * go to the superclass. Any recognised group returns true, even when its guard skips the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();

            if (group != 6) {
                switch (group) {
                    case 1:
                        if (ringtoneEnabled) {
                            // From Android M on, writing system sound settings first needs the
                            // special write-settings grant. requestWriteSettingsPermission opens
                            // that settings screen, and onActivityResult resumes the chain from
                            // there.
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            Intent i = null;

                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(position);
                                if (audioItem != null) {
                                    String msg = describeItem(audioItem);
                                    if (msg.length() == 0) {
                                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, stationIndex));
                                    }
                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (i != null) {
                                startActivity(i);
                            }
                        }
                        break;

                    case 11:
                        // download the item and play it when the download is finished
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). PendingIntents whose intents differ only in
                                // their extras and share a request code resolve to the same token,
                                // so distinct codes keep each download's extras apart.
                                int requestCode = RequestCodes.next();

                                Playlist pl = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null,
                                        this, AudioService.class);

                                // this is item to play after download is finished
                                playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                                if (pl != null) {
                                    playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", pl.id);
                                }

                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio122533_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                                }

                                // Gives the play intent a way to reload this list from
                                // Audio122533_playlist.json when it fires, as a second
                                // PendingIntent with its own request code.
                                Intent loadIntent = Audio122533_PlaylistManager.createLoadIntent(this,
                                        "Audio122533_playlist.json");
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested through a DOWNLOAD intent carrying the
                                    // auto-play PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent i = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        i.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                        i.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                        i.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                        startService(i);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio122533");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download without auto play. Live streams and items that are not downloadable
                    // are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent i = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    i.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);

                                    startService(i);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both play the chosen track, through playQueueItem.
                    case 14:
                        playQueueItem(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio122533");
                        break;

                    case 15:
                        playQueueItem(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio122533");
                        break;

                    // Pause and stop (groups 16 and 17) act only when the service is on this list
                    // and the chosen row is its current track.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;

                    // Rewind. For the current track it seeks the player to 0 and resets the stored
                    // progress; for any other track it resets only the stored progress, which
                    // needs the bound cache service. Rows are redrawn only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean playlistUpdated = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                                }
                                playlistUpdated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                                playlistUpdated = true;
                            }

                            if (playlistUpdated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Delete goes straight to a bound cache service, or else through a DELETE
                    // intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent i = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    i.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);

                                    startService(i);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else  // group 6: track info
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads pendingItem and starts the matching fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request and then needs WRITE_EXTERNAL_STORAGE. If it is granted, the sound is
     * set at once, mapping group 3 to type 4, which getRingtoneTypeLabel labels as the alarm
     * sound. Otherwise the permission is requested, after a rationale dialog when the system asks
     * for one, with the group as request code. onRequestPermissionsResult then finishes from
     * pendingPermissionTrack.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group is used as request code, since this callback
                                // runs after the enclosing method has returned.
                                ActivityCompat.requestPermissions(Audio122533.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:  // cancel
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // permission already granted
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The same listener serves both yes and no, telling them apart by the which argument.
     * Dismissing the dialog without a button runs the cancel listener, which clears the pending
     * request.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, positiveListener)
                .setNegativeButton(android.R.string.no, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults means the request was interrupted. The track comes from
     * pendingPermissionTrack, saved before the request. Both pending fields are cleared
     * afterwards, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains the need and, on yes, opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks the grant on return.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:  // cancel
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Below API 23 (M) the write-settings grant does not exist, so it counts as given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Can be called from a task callback, so it clears the task fields at once and posts the
     * dialog work to the main thread. That work removes progress dialog 3, fills the fields from
     * the item and the stream metadata, starts the dialog at the top, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // remove the progress dialog
                    removeDialog(3);

                    setTrackInfo(item, metadata);

                    // new content is displayed, so start at the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; for example, while lastBadHtml is
     * null any non-null uri counts as different.
     */
    private boolean isDifferentFromLast(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info alert and 3 is the indeterminate progress dialog shown
     * while info is fetched. Each is created once per id until removeDialog, and onPrepareDialog
     * refreshes it before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and forgets the item.
                        // With no task running, the dialog simply closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the view from the trackInfo fields, hiding the heading, line and text of
     * each empty section. For dialog 3, starts the fetch for pendingItem: stream metadata for live
     * streams, tags from an asset file descriptor for bundled files, and a remote lookup by uri
     * otherwise. Each success path ends with dialog 2 being shown. Without a pending item the
     * progress dialog is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder instead of an empty line.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // restore the ScrollView Y position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the ScrollView has no measured content
                            // yet while the dialog is being prepared; the posted runnable runs
                            // after layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The scroll offset is restored only on this path, where a description is
                        // shown.
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem was set by the context menu handler, or restored from the saved state in
            // onCreate.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri matches the last recorded failure is not fetched
                    // again. Instead the dialog shows the item's own title and description at
                    // once.
                    if (isDifferentFromLast(item.uri)) {
                        pendingItem = item;

                        // request the shoutcast metadata of the stream
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only error codes -3 and -1 record the returned text in
                                // lastBadHtml.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        metadataTask = task;
                        // The task is kept in metadataTask, so the progress dialog's cancel and
                        // onDestroy can stop it.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // The task fields are cleared directly in the callback, and everything
                        // touching views and dialogs is posted to the main thread.
                        metadataTask = null;
                        pendingItem = null;
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                // An empty title tag falls back to the item's own title.
                                trackInfoTitle = (info != null && info.title.length() > 0)
                                        ? info.title : item.title;
                                // Without info the tag fields become empty strings, which hide
                                // their sections. The stream status text is always empty for
                                // files.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Bundled assets are opened relative to the playlist folder. For example, folder
                // Audio122533/playlist_27 with uri a.mp3 gives Audio122533/playlist_27/a.mp3,
                // while a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String uri = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        String filePath = playlistFolder != null && !"".equals(playlistFolder)
                                ? playlistFolder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, with the item's
                        // title and description and no tags.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is looked up remotely by its uri, with the same listener.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // no current item, so don't display the dialog
            if (mainHandler != null) {
                // Posted so that the removal happens after showDialog has finished with the dialog
                // being prepared.
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request 50 is the write-settings screen. If the grant is now present and a request is still
     * pending, the chain continues with the storage permission; otherwise the pending request is
     * dropped. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the item is
     * valid, that it is not a live stream, and, for type 1, that the device has telephony. The
     * first failure shows a toast naming the sound type. On success, SetRingtoneService receives
     * the item, the playlist folder and the type, and its RINGTONE_SET or ERROR broadcasts go to
     * ringtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // live streams cannot be used as ringtones
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException. Callers must
     * therefore pass the mapped sound type, not the menu group (group 3 becomes 4).
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line: the title, with album, artist and year in parentheses, using only the
     * parts present and separating them by commas, followed by the uri when hasShareableUri allows
     * it. Example: title T, album A, no artist and year Y give "T (A, Y)" plus a space and the
     * uri. Without a title the uri is used alone, shareable or not. The result always goes through
     * the listening_to format, even when it is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String msg = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (audioItem.hasShareableUri()) {
                    msg = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
                } else {
                    msg = trackTitle;
                }
            } else {
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Routes control clicks by view id. Play hands this list to the service and starts its current
     * index, or 0 without a list; pause and stop go to the service. Previous and next use the
     * service when it plays this list, and otherwise only move this list's index and redraw the
     * rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }

                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio122533");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without the service on this list, the move is visible only in the list; nothing
                // starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // cycle from off to one track to all
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view and clears progressPending. The look of the action
     * view comes from the menu resource.
     */
    private void startRefreshAnimation() {
        // refresh menu item might not exist yet, so keep the status to start it later
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the action view when it exists, and clears the pending flag in all cases so that a
     * later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        progressPending = false;
    }

    /**
     * Redraws the seek bar, the times, the title and play/pause from the service when it plays
     * this list. Otherwise it resets everything to zero, shows no_track, stops the blinking and
     * redraws the rows. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // rely on state in service to set correct status
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, in the same units that
                    // getCurrentPosition and seekTo use, so a progress value maps directly to a
                    // position.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reread from the service only when no title view is cached, no
                    // title was set, or the placeholder is showing, so other text set by the
                    // receivers is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // keep updating the position while playing
                    if (audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which ends itself once
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls arrive with
                        // fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // updatePlayPauseButtons applies isPlayingCurrentPlaylist again by itself.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load Audio122533_playlist.json, with maxAgeMillis as the age limit. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("syvito.somaligabay.Audio122533.PlaylistManager.action.LOAD",
                null, this, Audio122533_PlaylistManager.class);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio122533_playlist.json");

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The manager saves the list placed in its static current playlist slot, so the slot is set
     * before the SAVE intent is sent.
     */
    private void savePlaylistAsync() {
        Intent i = new Intent("syvito.somaligabay.Audio122533.PlaylistManager.action.SAVE",
                null, this, Audio122533_PlaylistManager.class);

        i.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio122533_playlist.json");

        Audio122533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Playing counts only when it is this list that plays; exactly one of the play and pause
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with primaryColor. SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain repeat icon
     * and differ by being tinted with primaryColor or secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // reuse one toast so new messages replace the old one
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is kept even when the view cannot be found, because onSaveInstanceState saves it
     * and onCreate shows it again.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Leaves the label visible, so stopping during the hidden phase does not leave the time blank.
     */
    private void stopBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache service maps the file name to a path, and the check is a file existence test on
     * disk. PlaybackSyncTask calls it from its background pass.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Real stream metadata, meaning not null and not the empty() instance (compared by reference),
     * extends the title with the current song after a blank line. It also builds a multi-line
     * status: online or offline, current and unique listeners, peak, maximum and bitrate.
     * Otherwise only the item's title is shown. Artist, album and year are always cleared, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks up the seek bar again if onStop dropped it, then zeroes both the bar and the time
     * label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void blinkTime() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    // hands the new playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist first, so isEqualTo compares the service's list
        // with the new list itself. A service list with a different identity by isSamePlaylist is
        // left as it is, and the method returns. Otherwise the current track carries over: the
        // service's own index is kept while it still points at the service's current item; if not,
        // the item is searched in the new list, first as an object and then by uri. Example:
        // service index -1, with its current item at position 5 of the new list, makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // first try to find the item itself, then any item with the same uri
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes, with preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED swap the manager's current list into
     * this screen with the user's modes, sync it into the service and redraw. NOT_LOADED falls
     * back to expanding the resources. ERROR stops the refresh animation for an expansion failure,
     * and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is decided before the swap: false without a service, the same-list
                // test when the service has a list, and true when it has none.
                boolean wasPlaying = true;
                if (audioService == null) {
                    wasPlaying = false;
                } else if (audioService.getPlaylist() != null) {
                    wasPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // The modes are read before playlist is replaced, so a fallback to the list's own
                // modes still sees the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get updated playlist
                Playlist newPlaylist = Audio122533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // immediately save the loaded list after doing updates
                    savePlaylistAsync();

                    // audioService is non-null here, because wasPlaying is false without it.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this list makes the elapsed time blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        blinkTime();
                    }
                }
                return;
            }

            if ("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // generate playlist from supplied resources
                expandPlaylist();
                return;
            }

            if ("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, but without an immediate save, since the expansion was
                // started with SAVE_AFTER_EXPANDING.
                boolean wasPlaying = true;
                if (audioService == null) {
                    wasPlaying = false;
                } else if (audioService.getPlaylist() != null) {
                    wasPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get updated playlist
                Playlist newPlaylist = Audio122533_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation is stopped even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }

            // The condition holds exactly for ERROR. The STATUS extra is an enum name, and only
            // ERROR_EXPANDING needs the refresh animation stopped.
            if (!"syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "syvito.somaligabay.Audio122533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service is on this
     * screen's list; broadcasts about other lists are dropped by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra, so the sender must include
                // a PlaybackState constant name.
                switch (PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the title and the pause button early, and zeroes the
                    // progress before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // After a stop the title is blanked, unless the placeholder is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();
                        break;

                    // Paused keeps the position on screen and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        blinkTime();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int progress = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }

            if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A text arriving after a
                // stop, while a real title is shown, blanks the title instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // don't show the text again once playback has stopped
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // The condition holds exactly for ERROR; the error message, when present, replaces the
            // title.
            if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                    && "syvito.somaligabay.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class PlaybackSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads. It is dereferenced without a
         * check, so it must be set before execute.
         */
        Audio122533 owner;

        /**
         * Runs on the main thread. The rows are redrawn only when the background pass changed a
         * cache entry and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist items and reconciles their cache entries with storage and the player.
         * A retained entry loses retain when storage is not allowed or its file is gone; a
         * DOWNLOADED entry becomes retained when its file exists, and otherwise goes back to NONE.
         * With a service, QUEUED entries are downloaded when the network allows it, PLAYING or
         * STREAMING marks on other tracks turn STOPPED, and the current track gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed; cancelling ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = owner.playlist;
            boolean anyChanges = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // storageAvailable gates the retain decisions, and downloadAllowed gates the
                // queued downloads.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAvailable();

                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is the comparison item and
                    // isCurrentList is false, so no item here is updated as the current track.
                    AudioItem currentItem = isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                                if (cacheItem.retain) {
                                    if (!(storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setRetain(fileName, false);
                                        anyChanges = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setRetain(fileName, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fileName, CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    owner.audioCacheService.setStatus(fileName, CacheState.STOPPED);
                                    anyChanges = true;
                                }
                            }

                            if (isCurrentList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(fileName, CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(fileName, CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(fileName, CacheState.PAUSED);
                                }
                                anyChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the retain and DOWNLOADED rules apply, and an entry
                    // counts as changed only when one of them alters it.
                    int count = owner.playlist.size();
                    anyChanges = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (owner.audioCacheService.hasEntry(fileName)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                                if (cacheItem.retain) {
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setRetain(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setRetain(fileName, true);
                                    } else {
                                        owner.audioCacheService.setStatus(fileName, CacheState.NONE);
                                    }
                                }
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }
            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
