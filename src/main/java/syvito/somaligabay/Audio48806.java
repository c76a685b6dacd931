/*
 * Shows an audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService tracking downloaded files. onCreate builds the playlist directly from
 * resource arrays, or, for an expandable playlist, asks Audio48806_PlaylistManager to load or
 * expand it and waits for that service's broadcasts. onStart binds the audio service and registers
 * three local receivers; onServiceConnected reconciles the activity's playlist with the one the
 * service already holds. Buttons, list taps and menus act by sending action intents to the
 * services, and the receivers push state, position and title changes back into the controls.
 * Repeat and shuffle modes persist in one preferences file, and the list scroll position in the
 * activity's own preferences.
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

import java.io.File;
import java.io.IOException;

import syvito.somaligabay.AudioService.PlaybackState;
import syvito.somaligabay.CacheItem.CacheState;
import syvito.somaligabay.Playlist.AdvanceReason;
import syvito.somaligabay.Playlist.LoadMode;
import syvito.somaligabay.Playlist.PlaylistExpander;
import syvito.somaligabay.Playlist.RepeatMode;
import syvito.somaligabay.Playlist.ShuffleMode;

/**
 * Acts as the click listener for every music control button and as the playlist adapter's
 * item-click and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateContextMenu with list positions.
 */
public class Audio48806
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Named preferences file that holds only the repeat and shuffle modes, stored as enum names;
     * the list scroll position uses getPreferences(MODE_PRIVATE) instead, which is a different
     * file.
     */
    private static final String PREFS_FILE_NAME = "syvito.somaligabay.AudioActivity";
    private static final String ANALYTICS_EVENT_TYPE = "Audio";
    private static final String ANALYTICS_DETAIL_TYPE = "Audio48806";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Filename passed to the playlist manager for the LOAD, SAVE and EXPAND actions, and to
     * createLoadIntent for download-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio48806_playlist.json";
    /**
     * Becomes the playlist's folder through the expander; it is later prefixed to asset track
     * paths when reading metadata and passed to SetRingtoneService.
     */
    private static final String PLAYLIST_DIR = "Audio48806/playlist_10";
    /**
     * Request code for the system write-settings screen opened by startActivityForResult;
     * onActivityResult matches it to resume the ringtone flow. It differs from the permission
     * request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Static, so it is shared by all instances of this activity in the process.
     */
    private static boolean autoPlayEnabled = true;

    // Integer extras
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both dialog ids go through showDialog, onCreateDialog and onPrepareDialog; preparing
     * DIALOG_DOWNLOADING is what starts the metadata fetch, and the result later opens
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_DOWNLOADING = 3;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Each of these codes also selects the RingtoneManager type once permission is granted: 1
     * ringtone, 2 notification, 3 alarm. Context menu groups 1, 2 and 3 map onto them in the same
     * order.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field stays null until onStart registers it and is set back to null in onStop,
     * so a null field means unregistered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not keep running against a stopped
     * activity.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Static helper shared across instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker themeHelper = new ParentChecker();
    /**
     * Window background color taken from onToolbarSwatchReady and applied to the music controls
     * bar.
     */
    private int swatchColor;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the share action in the options menu; each starts false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView when state is saved and
     * re-applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by onMetadataFetched and read by onPrepareDialog; a null or
     * empty value hides that row's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context menu group 6 sets it before showing the progress
     * dialog, onPrepareDialog reads it, and onMetadataFetched clears it; it is saved as a
     * parcelable so a fetch restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, whichever kind; cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewNowPlaying compares a stream's uri against this value to decide whether to fetch stream
     * info; StreamInfoTask's onError writes it for codes -3 and -1. Declared volatile so a write
     * on one thread is seen by reads on another.
     */
    volatile String lastNowPlayingText;

    /**
     * True from the moment the track info dialog is shown until its OK button or cancel; saved so
     * the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist is built by the playlist manager service rather than directly from
     * resources; it gates reloading in onRestart, saving in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay index is set, track 0 is played once both the service and
     * the playlist are ready; onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Shared with saveListPosition and restoreListPosition, which read and set the first visible
     * row through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while it is in the menu; startRefreshAnimation and
     * stopRefreshAnimation act on it when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that an animation was requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is saved with the instance state.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * The activity's playlist; it may be replaced by the service's instance in onServiceConnected,
     * or by the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, even when no title view exists; several checks compare it
     * with the no_track string to decide whether to overwrite or clear the title.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it once from AppInfo.getAppId and it is then passed to
     * AppInfo.getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * Request code and track position carried across the permission rationale dialog, the system
     * permission prompt and the write-settings screen; -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    // Services
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Non-null only after onServiceConnected; it is not cleared on unbind in onStop, only in
     * onDestroy, so the null checks across the class test that reference.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    /**
     * Both colors start at the same constant and are replaced by applyToolbarColors; active tints
     * enabled controls, inactive tints the shuffle and repeat indicators when off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding prevents a second bindService
     * while one is already in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;

    // Other
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the UI thread; used to move
     * metadata results and dialog removal onto that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent; -1 means none, and it is reset to -1 after it
     * has been played once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, the activity and the service agree on one playlist instance before any autoplay
     * runs, so the played index refers to the playlist the service actually holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service through serviceRef; get() may yield null, which is
            // why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before playlist reconciliation, using whatever playlist the activity already
            // holds.
            updatePlaybackState();
            // If the service is paused on this playlist, the current time starts blinking right
            // away, as it does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSamePlaylist ours, ours
                // is replaced by the service's instance so current index and state follow
                // playback. If the service has nothing, ours is handed to it. A non-empty
                // different playlist is left untouched.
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Play the track requested by the Activity intent, if any
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed from the stored modes, since the service may have been bound
            // after onCreate set them.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connects to the cache service used by the cache pass and by the download, delete and
     * progress context actions; while unbound those actions fall back to startService intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then passes this activity's own cache file name to
            // mergeAndDelete; the order matters because the merge target must be chosen first.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio48806_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Each Blinker tick flips the current-time view between visible and invisible;
        // showTimeCounter stops the blinker and forces the view visible again.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then reposts itself after 1000 ms while the service
     * is playing. The loop ends when playback stops, or when audioService or seekBar is null;
     * onStop nulls seekBar for this reason.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none yet, so the time reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names come from a string-array resource rather than being coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio48806_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_EVENT_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Empty body, so the base class's handling of this callback is not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up controls and list, restores saved state, decides how the playlist is obtained, and
     * defers any autoplay until the service connects.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio48806_activity_title);

        // The controls bar is inflated from a stub; NO_ID leaves the inflated root with the id
        // from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout is expected to contain this RecyclerView; setHasFixedSize lets it skip
        // relayout of itself when the adapter's contents change.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only fills the color when it is still unset, so a value already present is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppId(this);
        }

        // Restore controls
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or an item fetch was in
        // flight; it later selects a playlist max age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastNowPlayingText = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restored so onCreateOptionsMenu can start the refresh animation once the menu item
            // exists.
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // If the Activity intent contains the autoplay track index, play that track once the service is connected.
        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it; otherwise the
        // playlist is built right here from the four parallel resource arrays with the stored
        // shuffle and repeat modes, and the list is filled at once.
        if (!Audio48806_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio48806_track_types, R.array.Audio48806_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; with track info showing or pending,
                // 0 is passed instead.
                requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.folder = PLAYLIST_DIR;
                PlaylistExpander builder = expander.fromResources(this, R.array.Audio48806_track_files, R.array.Audio48806_track_titles,
                                                                  R.array.Audio48806_track_descriptions, R.array.Audio48806_track_types);
                builder.loadMode = LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // With the manager already busy, only the flags are recomputed, and only on fresh
            // creation because otherwise they came from the bundle; the refresh animation runs if
            // an expansion is in progress.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio48806_track_types, R.array.Audio48806_track_files);
            }
            if (Audio48806_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case lastRotation keeps -1.
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the color from the toolbar theme rather than from a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Computes the active and inactive icon colors and tints every control. With -1 the active
     * color is the toolbar theme's primary color, otherwise the swatch itself; the inactive color
     * starts as the active one and is replaced by the theme's secondary color when a toolbar theme
     * exists.
     */
    private void applyToolbarColors(int toolbarSwatch)
    {
        // If the theme attribute resolves to 0, activeIconColor keeps its previous value.
        if (toolbarSwatch == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        }
        else {
            this.activeIconColor = toolbarSwatch;
        }
        // Shuffle and repeat get the inactive tint here; updateShuffleIcon and updateRepeatIcon
        // later switch them to active when a mode is on.
        this.inactiveIconColor = this.activeIconColor;
        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), this.activeIconColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeIconColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeIconColor);
        }
        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Called with the colors derived for the toolbar; a background of -1 leaves the controls bar
     * color alone, while the icons are always retinted.
     */
    @Override
    protected void onToolbarSwatchReady(int windowBackgroundColor, int toolbarSwatch)
    {
        if (windowBackgroundColor != -1) {
            this.swatchColor = windowBackgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarSwatch);
    }

    /**
     * Lowercases the event type and appends a suffix: "Audio" becomes "audio", giving
     * "audio_event".
     */
    private static String getEventName()
    {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless already bound or binding, then registers the three local
     * receivers if they are not registered. Everything here is undone in onStop, so each start
     * registers fresh receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Player type is re-read on every start, so a preference change made elsewhere takes
        // effect when the screen returns.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 go
        // with the bind intent.
        if (!this.serviceBound && !this.serviceBinding) {
            Intent intent;
            this.serviceBinding = true;
            intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // All filters carry CATEGORY_DEFAULT, and LocalBroadcastManager limits delivery to
        // broadcasts sent within this app's process.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackState();
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers a fresh expansion, and a SAVED
     * status reloads the saved file if it is under 24 hours old (86400000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio48806_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Saves the scroll position on every pause, so restoreListPosition can bring the list back
     * after a reload.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache task, unbinds the service, unregisters the receivers and stops animations.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio48806_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop background tasks
        if (this.cacheTask != null) {
            // cancel(true) may interrupt the background thread, and onPostExecute then skips the
            // list refresh.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // serviceBinding is reset along with serviceBound so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unregister broadcast receivers
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views ends the progress loop and makes the next update re-find them;
        // showTimeCounter stops any blinking and leaves the time visible.
        this.trackTitleView = null;
        this.seekBar = null;
        showTimeCounter();

        // Stop animations
        stopRefreshAnimation();
    }

    /**
     * The running info task is cancelled before the base class tears the activity down, and the
     * service reference is dropped here rather than at unbind.
     */
    @Override
    public void onDestroy()
    {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is being carried over to a new configuration.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and the refresh and playlist flags so onCreate can rebuild
     * the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastNowPlayingText);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is only written while the dialog is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                this.trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        // The application context keeps the service intent from referring to this activity.
        Intent intent = new Intent("syvito.somaligabay.Audio48806.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio48806_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.folder = PLAYLIST_DIR;
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // An empty playlist carrying folder, modes and id is stored as the manager's current
        // playlist before the service starts.
        Audio48806_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48806_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48806_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48806_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48806_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * scroll position, then runs any pending autoplay. With no playlist or no service the autoplay
     * flags remain set for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio48806));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolling back to the saved row keeps the user's place after a playlist reload.
        restoreListPosition();

        // Handle autoplay
        if (this.playlist != null && this.audioService != null) {
            // A requested track is played only when the service is stopped, or paused on a
            // different playlist, so an ongoing session on this playlist is not restarted; the
            // request is dropped either way.
            if (this.autoPlayTrackIndex >= 0) {
                boolean match = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !match)) {
                    playTrackAt(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else if (this.autoPlayPending) {
                boolean match = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !match)) {
                    playTrackAt(0);
                }
            }
            else {
                // Neither autoplay is requested, so nothing more to do.
                return;
            }
            // Reached only after one of the two autoplay branches, which consumes the pending
            // flag.
            this.autoPlayPending = false;
        }
    }

    /**
     * Tapping a row plays that track and logs a Play event; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int _pos)
    {
        if (_pos < 0) {
            return;
        }
        playTrackAt(_pos);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_EVENT_TYPE, "Play", ANALYTICS_DETAIL_TYPE);
    }

    /**
     * Play the selected list position.
     * @param _pos the list position (track index) to play
     */
    @SuppressWarnings("ConstantConditions")
    private void playTrackAt(int _pos)
    {
        // The index is set before the lookup, so the local playlist tracks the selection even if
        // the service is not yet bound and nothing plays.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(_pos);
        }
        AudioItem track = null;
        // The item is read from the adapter, so _pos is an adapter position; a missing adapter or
        // item stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(_pos);
        }
        if (track == null) {
            return;
        }
        // Start playing immediately. service is not null only if it is bound.
        if (this.audioService != null) {
            // The service is given this playlist each time, so the index sent below refers to it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The play action and class come from the service itself, and TRACK_INDEX selects the
            // track.
            Intent i2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i2.putExtra("syvito.somaligabay.extra.TRACK_INDEX", _pos);
            startService(i2);    // must be startService(), in addition to bindService()
            // Nulling the cached title view makes the next updatePlaybackState rewrite the title
            // from the service, because its condition checks for a null view.
            this.trackTitleView = null;

            // Connect to the service if it is disconnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(i2, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Returns the named repeat and shuffle preferences file, private to this app.
     */
    private SharedPreferences getPreferences3()
    {
        return this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the icon, persists the enum
     * name, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(RepeatMode _mode, String _toastMessage)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(_mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = _mode;
        }
        updateRepeatIcon(_mode);
        // commit() writes synchronously, so a getRepeatMode right after sees the new value.
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_REPEAT_MODE, _mode.name());
                prefsEditor.commit();
            }
        }
        if (_toastMessage != null && _toastMessage.length() > 0) {
            showToast(_toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, shuffling each when SHUFFLE is chosen,
     * then updates the icon, persists the name and shows any non-empty message.
     */
    private void setShuffleMode(ShuffleMode _mode, String _toastMessage)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = _mode;
            if (_mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = _mode;
            // The service's playlist is shuffled only when it does not share our order (hasSameOrder), so a
            // shared order is shuffled once.
            if (_mode == ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(_mode);
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_PLAYLIST_MODE, _mode.name());
                prefsEditor.commit();
            }
        }
        if (_toastMessage != null && _toastMessage.length() > 0) {
            showToast(_toastMessage);
        }
    }

    /**
     * Stored preference first; the playlist, service and OFF fallbacks are reached only when the
     * preferences object is null, since the stored lookup defaults to OFF.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeat = loadStoredRepeatMode();
        // Example: no stored value makes loadStoredRepeatMode return OFF, which is non-null, so
        // OFF is returned here as well.
        if (repeat == null) {
            if (this.playlist != null) {
                repeat = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeat = this.audioService.getRepeatMode();
            }
            else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffle = loadStoredShuffleMode();
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            }
            else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Reads the stored name with OFF as default; RepeatMode.valueOf throws
     * IllegalArgumentException for a name that is not a constant.
     */
    private RepeatMode loadStoredRepeatMode()
    {
        RepeatMode repeat = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            // The same default pattern applies to shuffle below, with SEQUENTIAL as the default.
            repeat = RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        return repeat;
    }

    private ShuffleMode loadStoredShuffleMode()
    {
        ShuffleMode shuffle = null;
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            shuffle = ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Scrolls to the first row stored under "listIndex", or to row 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current track
     * index when a playlist exists.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Initialize the Options Menu
     * @param menu the options menu instance
     * @return boolean result of the base class menu setup
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu, keeping the share and refresh items only when enabled and
        // starting a refresh animation that was requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set here so later start and stop calls can expand or collapse its
        // action view.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepare the Options Menu for display. Checks the current shuffle and repeat modes.
     * @param menu MENU to display
     * @return boolean result of the base class preparation
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the radio items matching the stored modes each time the menu opens.
        int check;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
            if (shuffleSubmenu != null) {
                check = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (getShuffleMode() != ShuffleMode.SEQUENTIAL) {
                    check = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubmenu.findItem(check);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubmenu = repeatMode.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode mode = getRepeatMode();
                check = R.id.repeat_mode_off;
                // OFF and any other value fall through to the repeat_mode_off item.
                switch (mode) {
                    case ONE_TRACK:
                        check = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        check = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(check);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Process user input from the options MENU
     * @param item   MenuItem the item selected in the options menu
     * @return boolean true after user input has been processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for unknown items and for repeat items with no playlist, so those go
        // to the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows only the no-current-track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding so the reloaded list opens at the same
            // row.
            case R.id.refresh: {
                // Refresh playlist.
                saveListPosition();
                expandPlaylist();
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_TYPE, "Refresh", ANALYTICS_DETAIL_TYPE);
                handled = true;
                break;
            }
            // Repeat choices apply only when a playlist exists; the shuffle cases below apply
            // without that check but leave handled false.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text; the no_track text is excluded, and the
                // current item's uri is appended after a space when it is shareable. Example:
                // now-playing "Song A" gives the listening_to text for "Song A", then a space and
                // the uri.
                String shareText = "";
                // The service's now-playing text is preferred, excluding the "no track" text. The
                // current item's url is appended after a space when hasShareableUri holds.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingTextString = this.audioService.getNowPlayingText();
                    if (nowPlayingTextString != null && nowPlayingTextString.length() > 0 && !nowPlayingTextString.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingTextString);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // buildShareText.
                    shareText = buildShareText(this.playlist.getCurrentItem());
                }
                // The app name, wrapped in the listening_to text, is used when nothing else
                // produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle cases apply the mode but do not set handled, so the base class also
            // receives these items.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent i1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i1);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the bound service is playing from a playlist that isSamePlaylist this one;
     * most control paths depend on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Group ids select the action and the item id carries the list position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu _menu, int _pos)
    {
        // Invalid positions produce no header and no items.
        if (this.playlist != null && this.playlist.isValidIndex(_pos)) {
            AudioItem audioTrack = this.playlist.getItem(_pos);
            if (audioTrack != null) {
                _menu.setHeaderTitle(audioTrack.title);
                // The Info entry needs a real item, since its fetch reads the item's uri and type.
                _menu.add(6, _pos, 0, R.string.audio_context_menu_track_info);    // "Info"
            }
            else {
                _menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as checked by hasTelephony.
            if (this.ringtoneEnabled && hasTelephony()) {
                _menu.add(1, _pos, 0, R.string.audio_context_menu_ringtone);    // "Set as ringtone"
            }
            if (this.notificationSoundEnabled) {
                _menu.add(2, _pos, 0, R.string.audio_context_menu_notification_sound);    // "Set as notification sound"
            }
            if (this.alarmSoundEnabled) {
                _menu.add(3, _pos, 0, R.string.audio_context_menu_alarm_sound);    // "Set as alarm sound"
            }
            if (this.shareEnabled) {
                _menu.add(4, _pos, 0, R.string.audio_context_menu_share);    // "Share"
            }
        }
    }

    /**
     * The item id is the list position and the group id picks the action; ringtone actions first
     * check the write-settings permission, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 marks items that were not added with a position, which the base class handles.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Without write-settings access, the settings request comes first; onActivityResult
            // then continues into the storage permission step.
            case 1: { // Set as ringtone
                if (this.ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                    else {
                        requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, position);
                    }
                }
                break;
            }
            case 2: {   // Set as notification sound
                if (this.notificationSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                    else {
                        requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, position);
                    }
                }
                break;
            }
            case 3: {   // Set as alarm sound
                if (this.alarmSoundEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
                    }
                    else {
                        requestRingtonePermission(ALARM_PERMISSION_REQUEST, position);
                    }
                }
                break;
            }
            // Shares the item's buildShareText result, or an error toast when there is no playlist
            // or no item.
            case 4: {    // Share track/title
                Intent intent = null;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String shareText = buildShareText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and shows the progress dialog; preparing that dialog starts
            // the fetch.
            case 6: {   // Track info
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(position);
                    if (trackInfoItem != null) {
                        this.pendingTrackItem = trackInfoItem;
                        showDialog(Audio48806.DIALOG_DOWNLOADING);
                    }
                }
                break;
            }
            // Queues a download that plays the track when ready, for downloadable tracks that are
            // not live streams.
            case 11: {
                // Download a track and play it when ready
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(position);
                    if (item2 != null && ((item2.isDownloadable()) && !item2.type.isLiveStream())) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load PendingIntents are not matched to one another or to
                        // earlier ones.
                        int streamReqCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item2.title;
                        Intent streamIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                        streamIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                        streamIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            streamIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        streamIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio48806_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            streamIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                        }
                        // The playlist load intent travels inside the play intent as a
                        // PendingIntent, so the play can load this playlist file first.
                        Intent loadIntent = Audio48806_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        streamIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // If download successful then play on ready
                        PendingIntent pendingIntent = PendingIntent.getService(this, streamReqCode, streamIntent, 0);
                        // A bound cache service receives the PendingIntent through downloadFile;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                // Start caching item and play on ready
                                this.audioCacheService.downloadFile(item2.uri, false, true, pendingIntent);
                            }
                            else {
                                // The application context is used for the fallback service intent.
                                Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(ANALYTICS_EVENT_TYPE, "Play", ANALYTICS_DETAIL_TYPE);
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Caches a downloadable, non-live track without playing it, falling back to a DOWNLOAD
            // intent with AUTOPLAY false when the cache service is not bound.
            case 12: {
                // Cache a downloadable track
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(position);
                    // Live streams are never cached.
                    if (item3 != null && ((item3.isDownloadable()) && !item3.type.isLiveStream())) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item3.uri);
                            serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            case 13: {
                // Cancel a cacheable track download in progress
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item4 = this.playlist.getItem(position);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                    }
                }
                break;
            }
            // Cases 14 and 15 both play the track at the position and log a Play event.
            case 14: {
                // Play track
                playTrackAt(position);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_TYPE, "Play", ANALYTICS_DETAIL_TYPE);
                break;
            }
            case 15: {  // Play downloaded track
                playTrackAt(position);
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_TYPE, "Play", ANALYTICS_DETAIL_TYPE);
                break;
            }
            // Pause and stop act only when the position is the service's current track in this
            // playlist, so choosing them on another row does nothing.
            case 16: {  // Pause
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent i1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i1);
                }
                break;
            }
            case 17: {  // Stop
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    Intent i1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i1);
                }
                break;
            }
            // Resets playback progress to 0: for the service's current track it also seeks
            // playback to 0; for any other track only the cached progress is reset, and only when
            // the cache service is bound.
            case 18: {  // Reset playback progress
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        updated = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        updated = true;
                    }
                    // The list is refreshed only when something was reset, so progress shown in
                    // the rows updates.
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the track's cached file, through the bound cache service or a DELETE intent
            // when unbound.
            case 19: {
                // Delete a cached track
                if (this.playlist != null) {
                    AudioItem _track = this.playlist.getItem(position);
                    if (_track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(_track.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", _track.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting the sound. The code and position are stored
     * first because the rationale dialog and the system prompt answer later through callbacks.
     */
    private void requestRingtonePermission(int requestCode, int extra)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = extra;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When already granted the sound is set right away below and the pending values are
        // cleared.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a yes or no dialog asks first; yes
            // requests the permission, no or cancel clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, since the dialog
                                // answers after this method has returned.
                                ActivityCompat.requestPermissions(Audio48806.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
            }
            else {
                // No rationale needed, so the system prompt is shown directly and
                // onRequestPermissionsResult continues.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Example: requestCode 2 with extra 5 sets track 5 as the notification sound.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(extra, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setRingtone(extra, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showConfirmDialog(String _message, DialogInterface.OnClickListener _listener, DialogInterface.OnCancelListener _cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                             .setMessage(_message)
                             .setPositiveButton(android.R.string.yes, _listener)
                             .setNegativeButton(android.R.string.no, _listener)
                             .setOnCancelListener(_cancelListener);
        builder.create().show();
    }

    /**
     * Finishes a storage permission request by setting the pending track, using the stored
     * position, as the matching sound type. Pending values are cleared in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    /**
     * Explains the need and, on yes, opens the system write-settings screen for this package;
     * onActivityResult then continues with the stored code and position.
     */
    private void requestWriteSettingsPermission(int requestCode, int _pos)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = _pos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package: uri opens the settings page for this app specifically.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        });
    }

    /**
     * Before API 23 (M) apps have no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives an info result for the item, clears the running task and pending item, and posts
     * the dialog update to the main thread, because task callbacks may arrive off the UI thread.
     */
    void onMetadataFetched(final AudioItem item, final ShoutcastInfo info)
    {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(Audio48806.DIALOG_DOWNLOADING);
                    String lineSep = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that shared
                    // instance, or null, counts as no info.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: item title "Radio" with song title "X" gives "Radio", two line
                        // separators, then "X".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // A status of 0 selects the offline text and any other value the online
                        // text, followed by listener, peak, max and bitrate lines.
                        int resId = R.string.metadata_status_offline;
                        if (info.status != 0) {
                            resId = R.string.metadata_status_online;
                        }
                        trackInfoShoutcast = builder.append(getString(resId)).append(lineSep)
                                                      .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSep)
                                                      .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSep)
                                                      .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSep)
                                                      .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    // Artist, album and year are always cleared here, so those rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the rows.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Audio48806.this.isNewNowPlaying(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastNowPlayingText; null url gives false.
     */
    private boolean isNewNowPlaying(String url)
    {
        if (url != null && !url.equals(this.lastNowPlayingText)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the two dialogs; showDialog creates each once and reuses it, and onPrepareDialog
     * fills it every time it is shown.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its rows and scroll view.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                                  .setTitle(R.string.audio_track_info)
                                  .setView(this.trackInfoView)
                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            // Cancelling the progress dialog cancels a running fetch and removes the dialog, so a
            // late result cannot reopen it.
            case DIALOG_DOWNLOADING: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, the cancel listener does nothing more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_DOWNLOADING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For track info, fills each row and hides any without a value; for the progress dialog,
     * starts the fetch for pendingTrackItem.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The rows are only filled while showingTrackInfo is set, which onMetadataFetched does
        // just before showDialog.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream info and description rows each show heading, divider
                // and text together, or hide all three.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(this.trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posting delays the scroll until the view has been laid out with its new
                        // text.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }

        }
        else if (id == DIALOG_DOWNLOADING) {
            // No pending item, for example after a restore without one, means nothing to fetch;
            // the dialog is removed through a post instead of during preparation.
            final AudioItem item = this.pendingTrackItem;
            if (item == null) {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            Audio48806.this.removeDialog(Audio48806.DIALOG_DOWNLOADING);
                        }
                    });
                }
                return;
            }

            // Get stream info
            if (item.type.isLiveStream()) {
                // A stream's info is fetched only when its uri differs from lastNowPlayingText;
                // otherwise the dialog opens right away with empty info.
                boolean getThisMetadata = Audio48806.this.isNewNowPlaying(item.uri);
                if (getThisMetadata) {
                    this.pendingTrackItem = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
                        @Override
                        public void onResult(ShoutcastInfo result)
                        {
                            onMetadataFetched(item, result);
                        }

                        @Override
                        public void onError(String html, int code)
                        {
                            // Only error codes -3 and -1 record the returned html in
                            // lastNowPlayingText, which later fetches compare against.
                            if (code == -3 || code == -1) {
                                lastNowPlayingText = html;
                            }
                        }
                    });
                    metadataTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                }
                else {
                    // Opens the info dialog immediately without any stream details.
                    onMetadataFetched(item, ShoutcastInfo.empty());
                }
                return;
            }

            // Get file metadata for a downloadable track
            this.pendingTrackItem = item;
            TrackInfoListener fileInfoLoader = new Audio48806_TrackInfoListener(this, item);
            // Assets are read through an AssetFileDescriptor; other tracks are read remotely by
            // uri.
            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoLoader);
                metadataTask = assetInfoTask;
                try {
                    String assetFile = item.uri;
                    // Example: uri "a.mp3" with folder "Audio48806/playlist_10" opens
                    // "Audio48806/playlist_10/a.mp3"; a null or empty folder uses the uri alone.
                    String folder = playlist != null ? playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        assetFile = folder + "/" + assetFile;
                    }
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                }
                catch (IOException error) {
                    // If the asset cannot be opened, the task is dropped and the dialog still
                    // opens, posted, with only the item's own title and description.
                    error.printStackTrace();
                    metadataTask = null;
                    this.pendingTrackItem = null;
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                onMetadataFetched(item, ShoutcastInfo.empty());
                            }
                        });
                    }
                }
            }
            else {
                // Non-asset tracks are read by uri through the remote task with the same listener.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileInfoLoader);
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * After the write-settings screen returns, the pending ringtone action continues into the
     * storage permission step if access was granted, or is dropped if not.
     */
    @Override
    public void onActivityResult(int _requestCode, int _resultCode, Intent _data)
    {
        if (_requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must be set; either being -1 means the action was already
                // cleared.
                if (this.pendingRequestCode != -1 && this.pendingRequestExtra != -1) {
                    requestRingtonePermission(this.pendingRequestCode, this.pendingRequestExtra);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(_requestCode, _resultCode, _data);
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, that the device has telephony; then
     * SetRingtoneService receives the item, folder and type.
     */
    private void setRingtone(int _pos, int _type)
    {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem track = null;

                if (this.playlist.isValidIndex(_pos)) {
                    track = this.playlist.getItem(_pos);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeLabel(_type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs it.
                    if (!hasTelephony() && _type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", track);
                    i.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    i.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", _type);
                    startService(i);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(_type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for the error messages.
     */
    private String getRingtoneTypeLabel(int _type)
    {
        String message = null;
        switch (_type) {
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            default:
                // Any type other than the three RingtoneManager constants throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(_type));
        }
        return message;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only and other states count
     * as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Returns true if the cache service knows a local file with this name and the file exists
    private boolean cachedFileExists(String fileName)
    {
        // A null or empty name returns false before getFilePath is called.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Point the service at the new playlist, keeping its playback state and current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Called after the receiver has already replaced this.playlist with newPlaylist. If the
        // service holds some other playlist (neither isEqualTo this.playlist nor isSamePlaylist
        // newPlaylist), the method returns and leaves the service alone. Otherwise the service is
        // handed newPlaylist.
        if (this.audioService != null && newPlaylist != null) {
            // The service's previous playlist decides whether a current track index has to be
            // carried over.
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isEqualTo(this.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the old index is -1 or no longer points at the service's current item,
                    // that item is searched in the new playlist, first as an item and then by uri;
                    // with no current item the index stays -1.
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldTrack = this.audioService.getCurrentItem();
                        if (oldTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        }
                        else {
                            oldTrackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new playlist
                    // leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // The player state is copied whenever the service held a playlist, whether or not
                // the index was carried over.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached also when the service had no playlist, so a first playlist is handed over
            // here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    // Callback
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    // Callback
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    // Callback
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this playlist, so another
            // screen's playback does not change these controls.
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = Audio48806.this.isPlayingCurrentPlaylist();
            if (!isPlayingCurrentPlaylist) {
                return;
            }

            // Each state updates the controls, then the list is refreshed so row indicators follow
            // the state.
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String intentState = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(intentState)) {
                    // Preparing shows the pause button and resets the time to 0:00 while the track
                    // loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showTimeCounter();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop sets the field to null.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        showTimeCounter();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackState();
                        setPlayPauseVisible(true);
                        showTimeCounter();
                        break;
                    }
                    // Paused keeps play visible and starts the blinking time.
                    case Paused: {
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the same units as the seek bar and TimeFormatter,
                    // defaulting to 0.
                    int seek = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                }
            }
            else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                     && "syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED falls through without action; ERROR shows its message, when
                // present, in the title line.
                String error = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }

    }

    // Callback
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the playlist manager's results: a loaded or expanded playlist replaces this
            // one and is synced to the service; a failed load triggers an expansion; an expansion
            // error stops the refresh animation.
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one that isSamePlaylist the old one.
                boolean playSelectedTrack = Audio48806.this.audioService != null && (Audio48806.this.audioService.getPlaylist() == null || Audio48806.this.audioService.getPlaylist().isSamePlaylist(Audio48806.this.playlist));
                // The stored modes are re-applied, since the manager's playlist carries its own
                // values.
                RepeatMode repeat = Audio48806.this.getRepeatMode();
                ShuffleMode shuffle = Audio48806.this.getShuffleMode();
                Playlist newPlaylist = Audio48806_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The playlist is replaced before syncServicePlaylist, which relies on
                    // this.playlist already being the new one.
                    Audio48806.this.playlist = newPlaylist;
                    Audio48806.this.playlist.repeatMode = repeat;
                    Audio48806.this.playlist.shuffleMode = shuffle;
                    // Preserve playback state and track position
                    Audio48806.this.syncServicePlaylist(Audio48806.this.playlist);
                    Audio48806.this.refreshPlaylistView();
                    Audio48806.this.updateShuffleIcon(Audio48806.this.getShuffleMode());
                    Audio48806.this.updateRepeatIcon(Audio48806.this.getRepeatMode());
                    // A freshly loaded playlist is saved back through the manager.
                    Audio48806.this.savePlaylist();
                    // Start playing selected track, if any
                    if (playSelectedTrack) {
                        // When chosen earlier, the service is handed the new playlist again, after
                        // sync has already set its index and state.
                        Audio48806.this.audioService.setPlaylist(Audio48806.this.playlist);
                        Audio48806.this.audioService.startPosition = 0;
                    }
                    // The controls are refreshed and the time blinks if the service is paused on
                    // this playlist.
                    Audio48806.this.updatePlaybackState();
                    if (Audio48806.this.audioService != null && Audio48806.this.isPlayingCurrentPlaylist()) {
                        if (Audio48806.this.audioService.getState() == PlaybackState.Paused) {
                            if (Audio48806.this.blinkTimer != null) {
                                Audio48806.this.blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt from the resource arrays.
                Audio48806.this.expandPlaylist();
            }
            else if ("syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except nothing is saved here, because the expand request
                // already asked the manager to save afterwards.
                boolean playSelectedTrack = Audio48806.this.audioService != null && (Audio48806.this.audioService.getPlaylist() == null || Audio48806.this.audioService.getPlaylist().isSamePlaylist(Audio48806.this.playlist));
                RepeatMode repeat = Audio48806.this.getRepeatMode();
                ShuffleMode shuffle = Audio48806.this.getShuffleMode();
                Playlist newPlaylist = Audio48806_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio48806.this.playlist = newPlaylist;
                    Audio48806.this.playlist.repeatMode = repeat;
                    Audio48806.this.playlist.shuffleMode = shuffle;
                    // Preserve playback state and track position
                    Audio48806.this.syncServicePlaylist(Audio48806.this.playlist);
                    Audio48806.this.refreshPlaylistView();
                    Audio48806.this.updateShuffleIcon(Audio48806.this.getShuffleMode());
                    Audio48806.this.updateRepeatIcon(Audio48806.this.getRepeatMode());
                    // Start playing selected track, if any
                    if (playSelectedTrack) {
                        Audio48806.this.audioService.setPlaylist(Audio48806.this.playlist);
                        Audio48806.this.audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                Audio48806.this.stopRefreshAnimation();
            }
            else if (!"syvito.somaligabay.Audio48806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                     && "syvito.somaligabay.Audio48806.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING needs action, stopping
                // the animation that expandPlaylist started.
                String errorString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio48806.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that brings each playlist item's cache entry in line with network conditions
     * and the service's current track, then refreshes the list if anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, String, Boolean>
    {

        /**
         * Must be set before execute; doInBackground reads the activity's fields from its worker
         * thread.
         */
        Audio48806 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean _result)
        {
            // The list is refreshed only when the pass finished uncancelled and reported a change.
            if (!isCancelled() && _result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist item, stopping early if cancelled; null items are skipped.
         */
        @Override
        protected final Boolean doInBackground(Object[] _params)
        {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // wifiOn comes from NetworkState.isCacheAllowed and meteredConnection from
                // NetworkState.isAvailable; the retain rules use the first, queued downloads the
                // second.
                boolean wifiOn = NetworkState.isCacheAllowed();
                boolean meteredConnection = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current track, so matchesCurrentItem is false for every item.
                    AudioItem currentTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i += 1) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean matchesCurrentItem = item.isSameTrack(currentTrack);
                        // A retained entry loses retention unless wifiOn holds and its cached file
                        // exists; a downloaded, unretained entry gains retention under that
                        // condition, or else its status becomes NONE.
                        if (this.activity.audioCacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.retain) {
                                if (!(wifiOn && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setRetain(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (wifiOn && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setRetain(fromUri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState state = cacheItem.state;
                            // Queued entries start downloading when isAvailable was true, for
                            // downloadable non-live tracks.
                            if (meteredConnection && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (!isCurrentPlaylist || !matchesCurrentItem) {
                                // Entries marked PLAYING or STREAMING that are not the service's
                                // current track become STOPPED.
                                if ((state == CacheState.PLAYING || state == CacheState.STREAMING)) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while playing
                        // and PAUSED while paused, whether or not it had a cache entry.
                        if (isCurrentPlaylist && matchesCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the retain rules apply; no status is set from
                    // playback.
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n && !this.isCancelled(); i += 1) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (this.activity.audioCacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.retain) {
                                if (!(wifiOn && this.activity.cachedFileExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setRetain(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (wifiOn && this.activity.cachedFileExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setRetain(fromUri, true);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService1 = this.activity.audioCacheService;
            }
            return changed;
        }

    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else {
            this.refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view if present and always clears any pending request.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    // Shows the state of the audio service and the playlist in the music controls
    private void updatePlaybackState()
    {
        // The seek bar is looked up again each time, since onStop sets the field to null.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only when the service plays this playlist; otherwise everything
            // resets to 0:00 and the no_track title.
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when the view is not cached, no title is set, or
                    // it shows no_track, so an error or status text is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position of -1 resets the bar and shows 0:00; a duration of -1 likewise
                    // shows 0:00 as the total.
                    int seekPosition = this.audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Periodically update playback time/audioService position
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second refresh loop in progressRunnable.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call; user drags seek the service only when it
                // plays this playlist, while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar _seekBar)
                    {
                    }

                });
                // Shows pause while playing, play otherwise.
                setPlayPauseVisible(this.audioService.isPlaying());
            }
            else {
                // Disabling the bar blocks seeking when this playlist is not the one playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeCounter();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; it answers with PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMsecs)
    {
        Intent intent = new Intent("syvito.somaligabay.Audio48806.PlaylistManager.action.LOAD", null, this, Audio48806_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // maxAgeMsecs is passed with the request under MAX_AGE_MILLISECS.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then starts the SAVE
     * action for the same filename.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("syvito.somaligabay.Audio48806.PlaylistManager.action.SAVE", null, this, Audio48806_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio48806_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the drawable and tint it inactive.
     */
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable,
     * told apart only by the active or inactive tint.
     */
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so rapid taps replace its text instead of queueing new
     * toasts; null or empty messages are skipped.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Set the text in TextView with id="time_total"
     * @param _time   String formatted time
     */
    private void setTotalTimeText(String _time)
    {
        // The view is looked up once and cached; if the layout lacks it, the call does nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(_time);
        }
    }

    /**
     * Set the text in TextView with id="time_current"
     * @param time      String formatted time
     */
    private void setCurrentTimeText(String time)
    {
        // The current-time view cached here is also the view the blinker toggles.
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Set the text in TextView with id="track_title"
     * @param _text   String the current track
     */
    private void setTrackTitle(String _text)
    {
        // statusText is recorded even when no title view exists, so later comparisons and saved
        // state still see the text.
        this.statusText = _text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(_text);
        }
    }

    /**
     * Stops blinking and forces the time visible; does nothing until the time view has been looked
     * up.
     */
    private void showTimeCounter()
    {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, adds the uri when shareable,
     * and wraps the result in the listening_to text.
     */
    private String buildShareText(AudioItem track)
    {
        String shareText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean isArtistSet = artist != null && artist.length() > 0;
                boolean isAlbumSet = album != null && album.length() > 0;
                boolean isYearSet = year != null && year.length() > 0;
                // Example: title "Song", artist "Ann", album "Live" and no year gives "Song (Ann,
                // Live)"; with no metadata parts the title stays bare.
                if (isArtistSet || isAlbumSet || isYearSet) {
                    title += " (";
                    if (isArtistSet) {
                        title += artist;
                        if (isAlbumSet) {
                            title += ", " + album;
                        }
                        if (isYearSet) {
                            title += ", " + year;
                        }
                    }
                    else if (isAlbumSet) {
                        title += album;
                        if (isYearSet) {
                            title += ", " + year;
                        }
                    }
                    else if (isYearSet) {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                // A space is added before the uri only when text precedes it.
                if (track.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText = shareText + track.uri;
                }
            }
            else {
                // Without a title the uri is used as-is, with no shareability check.
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    shareText = track.uri;
                }
            }
        }
        // Always wrapped, even when shareText is empty at this point.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Routes the music control buttons: play, pause and stop go to the service; previous and next
     * go to the service when it plays this playlist, or move the local playlist cursor; shuffle
     * toggles; repeat cycles.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v)
    {
        // A null view is ignored.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play current track
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent i1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays this playlist's current index, or index 0 when there is no playlist.
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                i1.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                i1.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(i1);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_EVENT_TYPE, "Play", ANALYTICS_DETAIL_TYPE);
            }
        }
        else if (id == R.id.pause) {
            // Pause playback
            if (this.audioService != null) {
                Intent i1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i1);
            }
        }
        else if (id == R.id.stop) {
            // Stop playback
            if (this.audioService != null) {
                Intent i1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i1);
            }
        }
        else if (id == R.id.prev) {
            // When the service is not on this playlist, only the local current index moves and the
            // list is refreshed to show it; nothing plays.
            if (isPlayingCurrentPlaylist()) {
                Intent i1 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i1);
            }
            else if (this.playlist != null) {
                // Moves the playlist's own current index back by one, then the rows are refreshed.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent i1 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i1);
            }
            else if (this.playlist != null) {
                // The manual reason is passed to the playlist's next.
                this.playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle to the next repeat mode
            RepeatMode mode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, showing a message for
            // each.
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

}
