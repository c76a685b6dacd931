/*
 * Runs an audio playlist screen. It builds or requests a Playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through intents and direct calls to play, pause, stop, seek, skip
 * and change shuffle or repeat modes. Loading, saving and expanding the playlist happen in
 * Audio204064_PlaylistManager; results come back as local broadcasts, after which the activity
 * swaps in the new Playlist, re-syncs the service and redraws the list. The service reports state,
 * position, now-playing text and errors through a second receiver that updates the seek bar, time
 * labels, title and play/pause buttons. The receivers are registered and the service is bound in
 * onStart, and they are unregistered and unbound in onStop, so these UI callbacks run between
 * those two calls. A per-track context menu leads to track info dialogs, ringtone setting with its
 * permission round trips, sharing, and cache actions.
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

import java.io.File;
import java.io.IOException;

/**
 * Main activity for Audio player and streamer
 */
public class Audio204064 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Set before showDialog(3) so onPrepareDialog knows which track to look up. It is cleared when
     * the info arrives, when the progress dialog is cancelled, and in onDestroy. It is also saved
     * in the instance state, and onCreate treats a restored value as a lookup that was still
     * running.
     */
    AudioItem pendingTrackItem;                    // the track whose info we're showing or getting
    /**
     * Holds whichever StreamInfoTask, AssetInfoTask or RemoteInfoTask is running, so the progress
     * dialog's cancel handler and onDestroy can cancel it. It is null when no lookup is in flight.
     */
    TrackInfoTask trackInfoTask;               // task for getting track info
    /**
     * Holds the value passed to the stream lookup's onError for error codes -1 and -3. isNewHtml
     * compares a stream URI against it, and a match makes onPrepareDialog skip the network lookup
     * and show empty stream info at once. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * These texts fill the track info dialog (id 2). They are written before the dialog is shown
     * and are saved and restored with the instance state, so the dialog can be rebuilt with the
     * same content after recreation.
     */
    String trackInfoTitle;             // used for showing info about a track
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState only while the dialog is
     * showing. onPrepareDialog re-applies it with a posted scrollTo once the description text is
     * set. Fresh results reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Set true just before showDialog(2); the OK button and the cancel listener set it false.
     * onPrepareDialog fills the dialog only while it is true. When it is restored as true,
     * onCreate loads the playlist with zero age tolerance.
     */
    boolean showingTrackInfo;       // whether the track info dialog is showing
    /**
     * Stays -1 until onCreate asks AppInfo for the id. It is used to look up the app name for
     * share texts that would otherwise be empty.
     */
    int appIndex = -1;                      // index of the current app
    private static ParentChecker sharedDefaults = new ParentChecker();
    private View trackInfoView;
    private MetadataLoader metadataLoader;
    private int pendingRequestCode = -1;             // for storing request code while asking permission; -1 means none is pending
    /**
     * Always paired with pendingRequestCode. Both are reset to -1 together when a request
     * completes, is denied, or its dialog is dismissed or cancelled.
     */
    private int pendingTrackIndex = -1;              // for storing track index while asking permission
    /**
     * The playlist this screen shows. It is replaced wholesale on load or expand broadcasts, and
     * by the service's own instance when that instance holds the same playlist. Code that needs
     * the current list should read this field again rather than keep an older reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistCacheTask cacheTask;        // syncs the cache states with the playlist
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so repeated onStart calls never register twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new mode message replaces the text of the existing toast instead
     * of queuing another one.
     */
    private Toast toast = null;
    /**
     * Stays null until onCreateOptionsMenu finds the item, and is null when the refresh action is
     * not needed. While it is null, startRefreshAnimation only records the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;       // refresh menu item in options menu
    // View references
    private SeekBar seekBar;              // seek bar
    private TextView timeCurrentView;    // current time text
    private TextView timeTotalView;      // total time text
    private TextView trackTitleView;             // track title text
    private ImageButton playButton;               // play button
    private ImageButton pauseButton;              // pause button
    /**
     * Both colors start with the same value and are recomputed by applyThemeColors. The active
     * color tints the transport buttons and time and title texts; the inactive color tints the
     * shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = 0xdfffffff;       // color of active text and icons
    private int inactiveColor = 0xdfffffff;     // color of inactive text and icons
    /**
     * Set only when onToolbarSwatchReady receives a primary color other than -1, and then used as
     * the background of the music controls.
     */
    private int toolbarColor;                   // color of toolbar
    private boolean serviceBound = false;    // True if we're bound to the AudioService
    /**
     * bindRequested stops onStart from calling bindService a second time while an earlier bind is
     * still pending. serviceBound becomes true only in onServiceConnected. onStop clears both
     * flags so the next onStart binds again.
     */
    private boolean bindRequested = false;   // True if we have requested binding the AudioService
    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * again after onDestroy, and callers test it before use.
     */
    private AudioService audioService;              // the playback service
    /**
     * These flags decide which context and options menu entries are added. While one is false, its
     * ringtone, notification, alarm or share entry is left out, and onContextItemSelected ignores
     * its group.
     */
    private boolean ringtoneEnabled = false;         // are set ringtone menu items enabled?
    private boolean notificationEnabled = false;     // are set notification sound menu items enabled?
    private boolean alarmEnabled = false;            // are set alarm sound menu items enabled?
    private boolean contextShareEnabled = false;     // are share menu items enabled?
    private boolean shareMenuEnabled = false;        // is the share menu item enabled?
    private boolean startProgressWhenReady;          // should the refresh progress animation start when the options menu is created?
    private boolean needRefreshAction;               // should the refresh action be shown?
    private boolean blinkVisible = false;            // alternates between true and false to make time_current keep blinking
    // used to make time_current blink when paused
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // setTimeCurrent looks up timeCurrentView lazily, so the reference can still be null
            // when the blinker first fires.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // For caching tasks
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Restored from the bundle on recreation. Otherwise it is computed from the track type and
     * file arrays. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistIsExpandable;           // is the original playlist expandable?
    private boolean autoPlayPending;                // play the first item when the player is ready?
    /**
     * -1 means no request. On a fresh start it comes from the launching intent's AutoPlayTrack
     * extra. refreshPlaylistAdapter or onServiceConnected consumes it once, whichever first finds
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;                 // play the specified track after the playlist loads
    /**
     * Mirrors the title text and is written only through setTrackTitle. Other code compares it
     * with the no_track string to tell whether a real title is showing. It is saved in the
     * instance state and re-applied in onCreate.
     */
    private String statusText;
    private boolean retainingInstance;              // are we retaining the instance when rotated?
    private int rotation = -1;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread. Track info results are posted through it before any dialog calls are made.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        return sharedDefaults.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio204064_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        // The audio_main layout must contain the recycler, music_controls stub, seek bar, time
        // texts and buttons that the rest of this class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart go through this manager, so it has to exist before
        // onStart runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio204064_activity_title);

        // Reference the UI components
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is found only before its first inflation, because inflate() replaces it in the
        // view tree. An inflated id of -1 (View.NO_ID) lets the inflated root keep the id from its
        // own layout instead of taking the stub's id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }
        // Buttons are looked up here and looked up again lazily in setPlayButtonsVisible. Every
        // control sends its clicks to onClick, which dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is used without a null check, so the layout must supply R.id.recycler. A
        // fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            // Find the current app in the list
            appIndex = AppInfo.getAppId(this);
        }

        // Becomes true when a track info lookup was in progress before recreation. Together with
        // showingTrackInfo, it forces the zero-tolerance playlist load below.
        boolean trackingInfo = false;
        if (savedInstanceState != null) {
            // Restore info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These bundle keys must match the ones written in onSaveInstanceState, including the
            // spelling of LastBad7Html. A missing key gives null or false, and TrackInfoScrollY
            // falls back to 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and refreshPlaybackUi
            // can supply a fresh one.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not repeat the
        // auto-play request from its launching intent.
        if (intent != null && savedInstanceState == null) {
            // See if we should start playing a track after we load the playlist
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load playlist
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent here. The
        // playlist field stays null until PlaylistManagerReceiver handles the manager's broadcast.
        // The refresh spinner is requested only for an expansion.
        if (Audio204064_PlaylistManager.isLoadingOrExpanding(this)) {
            // After recreation the expandable flag and the refresh flag come from the bundle
            // instead of being recomputed.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio204064_track_types, R.array.Audio204064_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio204064_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Determine whether the playlist is expandable
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio204064_track_types, R.array.Audio204064_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The value is the maximum age of the saved playlist in milliseconds: 24 × 60 × 60
                // × 1000 = 86,400,000, one day. 0 is sent instead when track info was pending or
                // on screen before recreation.
                loadPlaylist(trackingInfo || showingTrackInfo ? 0L : 24L * 60L * 60L * 1000L);  // one day tolerance = 24 hours
            } else {
                // The playlist is not expandable, so use it as is
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio204064/playlist_22";
                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Audio204064_track_files,
                        R.array.Audio204064_track_titles,
                        R.array.Audio204064_track_descriptions,
                        R.array.Audio204064_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                // The playlist is ready at once, so the adapter is attached now. A pending
                // auto-play waits for the service connection, because audioService is still null
                // here.
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in the foreground,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ad manager
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // The display rotation at creation is stored; the display can be null, in which case
        // rotation stays -1.
        if (display != null)
            rotation = display.getRotation();
        // Initialize the colors from the theme
        applyThemeColors(-1);
    }

    /**
     * Sets activeColor from rawColor, or from the toolbar theme's primary color when rawColor is
     * -1. inactiveColor is then taken as the theme's secondary color relative to activeColor, and
     * the controls are tinted. With -1 and no toolbar theme, activeColor keeps its previous value
     * (0xdfffffff at first). The int -1 is also opaque white (0xFFFFFFFF), so a pure white swatch
     * takes the theme path.
     */
    private void applyThemeColors(int rawColor) {
        // -1 means use the color of the toolbar theme
        if (rawColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = rawColor;
        }
        // If no toolbar theme is found, inactive items get the same color as active ones.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // Use a faded color for the inactive items
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        // Shuffle and repeat are tinted inactive here whatever their mode. updateShuffleIcon and
        // updateRepeatIcon apply the mode-specific tint afterwards, once the service connects.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * A colorPrimary of -1 leaves the controls' background unchanged. colorSwatch is passed on
     * unchanged, so -1 there falls back to the theme colors in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int colorPrimary, final int colorSwatch) {
        if (colorPrimary != -1) {
            // We have a valid color for the primary theme
            this.toolbarColor = colorPrimary;
            // Change the background color of the music controls
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Change colors to match theme
        applyThemeColors(colorSwatch);
    }

    /**
     * @return the name of the event recorded in Analytics
     */
    private static String getAnalyticsEventName() {
        // Lower-casing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Determine the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the AudioServiceReceiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register the SetRingtoneReceiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Register to get messages from the Audio204064_PlaylistManager class
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Redraws the controls now. If the service is not bound yet, this shows the no-track
        // state, and onServiceConnected redraws again once the binder arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state, an expandable playlist is re-expanded when the
        // manager last reached EXPANDED. It is reloaded from the saved file with one day of
        // tolerance when the status is SAVED. Any other status leaves the current playlist
        // unchanged.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio204064_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist using up to a day of tolerance
                this.loadPlaylist(24L * 60L * 60L * 1000L);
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

    @Override
    public void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Initialize the ad manager
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist if it is expandable
        if (playlistIsExpandable) {
            // A save is requested only while the manager is neither saving nor expanding.
            if (!Audio204064_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Stop caching
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service
        if (serviceBound) {
            // Unbinding also clears bindRequested, so the next onStart issues a fresh bind.
            // audioService keeps its reference until onDestroy.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister the AudioServiceReceiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister the SetRingtoneReceiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister the PlaylistManagerReceiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear references to player control objects
        trackTitleView = null;
        seekBar = null;
        showCurrentTime();
        // Collapses the spinner and clears any deferred start, so a menu created after a restart
        // does not spin without an expansion.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel any async tasks we're running
        if (trackInfoTask != null) {
            // Cancels the track info lookup so its result does not try to show a dialog for a
            // destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Remembers that the instance is being retained
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save info
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists.
        // Otherwise the key is not written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager a playlist shell built without fromResources (folder, modes and id)
     * through setCurrentPlaylist, then starts the EXPAND action with the ids of the four resource
     * arrays. SAVE_AFTER_EXPANDING and the file name are also sent. The outcome returns as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        // Start PlaylistManager to expand the playlist
        Intent intent = new Intent("syvito.somaligabay.Audio204064.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio204064_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio204064/playlist_22";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell is stored before startService, so it is already in place when the EXPAND
        // intent is handled.
        Audio204064_PlaylistManager.setCurrentPlaylist(expander.build());
        // Continue playlist expansion using these extras
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204064_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204064_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204064_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204064_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio204064_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Points the list at the current playlist, reusing an existing PlaylistAdapter or creating
     * one, then scrolls to the saved position. If both the playlist and the service exist, it also
     * carries out a pending auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204064));
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // See if we should start playing a track after we load the playlist
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean areEqual = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist. A service paused on this same playlist is left alone, so pressing play
                // can resume it.
                if (audioService.isStopped() || audioService.isPaused() && !areEqual) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared even when no playback was started, so an AutoPlayTrack
                // extra fires at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean areEqual = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !areEqual) {
                    playTrackAt(0);
                }
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Starts to play the specified track
     */
    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
            return;
        playTrackAt(index);

        final String event = getAnalyticsEventName();
        final String activity = getActivityTitleForAnalytics();
        // The event is always logged under the fixed category Audio, action Play and label
        // Audio204064.
        Analytics.logEvent("Audio", "Play", "Audio204064");
    }

    /**
     * Starts to play the specified track
     */
    private void playTrackAt(int index) {
        // Set the playlist position
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // Get the selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view reference makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // After a disconnect serviceBound is false, so the same play intent is used to bind
            // again; otherwise the controls are redrawn at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns the preferences holding the repeat and shuffle modes
     */
    private SharedPreferences getModePreferences() {
        // A fixed file name, so the REPEAT_MODE and PLAYLIST_MODE values persist across launches
        // and are shared with any code that opens the same file.
        return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loads the repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // The default is the name of OFF, so a non-null mode comes back whenever preferences are
        // available. Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // RepeatMode constant name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final String defMode = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defMode);
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Loads the shuffle mode
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // The default is the name of SEQUENTIAL, read under the PLAYLIST_MODE key. valueOf throws
        // IllegalArgumentException for a stored name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            final String defMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Restores the list position
     */
    private void restoreListPosition() {
        // getPreferences opens this activity's own private file. listIndex is written by
        // savePlaybackState and defaults to 0 when absent.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the current state
     */
    private void savePlaybackState() {
        // Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1
        // when no row is fully visible, for example with an empty list, and that case is saved as
        // 0. The player state name and current index are stored too. commit writes synchronously
        // on the calling thread.
        if (layoutManager != null) {
            // Get current position
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            // Save the state of the playlist
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share option
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only when a refresh is needed. A spinner requested earlier,
        // while the menu did not exist, is started now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // This calls a three-argument superclass overload, which receives the inflater as well as
        // the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called right before the options menu is shown so we can check the current modes
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check off the selected shuffle menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // See which mode menu item to check
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem itemToCheck = shuffleSubMenu.findItem(itemId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);  // check off the one to be checked
            }
        }
        // Check off the selected repeat menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // See which mode menu item to check
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS have their own items; OFF and any other value keep
                // repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = repeatSubMenu.findItem(itemId);
                if (itemToCheck != null)
                    itemToCheck.setChecked(true);  // check off the one to be checked
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen answers goto_current_track with a no_current_track message only; the
            // list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The share text prefers the service's now-playing text, skipped when it is empty or
            // equal to no_track, and adds the current item's URI when that is shareable. Otherwise
            // the local current track is described. If the text is still empty, the app name is
            // used. For example, now-playing "Song A" with shareable URI U gives
            // listening_to("Song A") followed by a space and U.
            case R.id.share: {
                // Get the description of the current track
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, s);
                    }
                    // Add the URL of the current item if it is shared
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share current track
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(Audio204064.this, appIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle selections leave handled false, so after the mode is applied the item still
            // goes on to the superclass.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one nothing is applied and the item
                // falls through to the superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop reports the item as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion starts; expandPlaylist also shows
                // the refresh spinner.
                savePlaybackState();
                expandPlaylist();
                // Record in Analytics
                final String event = getAnalyticsEventName();
                final String activity = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio204064");
                handled = true;
                break;
            default:
                break;
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if the current playlist is the one in the audio service
     */
    private boolean isCurrentPlaylistPlaying() {
        // Checks identity only, not playback state, so a stopped service on the same playlist
        // still counts. Both objects must be non-null.
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        // Create the context menus for the selected item
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhone())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (contextShareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Entries added by onCreateContextMenu use the track position as their item id. An item id
        // of -1 is handed to the superclass.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(menuItem);
        // The group id selects the action. Groups 11 to 19 cover download, cache and playback
        // commands for the track at trackIndex.
        final int requestCode = menuItem.getGroupId();
        AudioItem trackItem;
        switch (requestCode) {
            case 6:
                // Show track information
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        // Showing the progress dialog makes onPrepareDialog start the lookup for
                        // pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Set the track as the ringtone but only if set ringtone enabled
                if (ringtoneEnabled) {
                    // Ringtone-style settings take two steps: write-settings access first, then
                    // storage permission. The request code 1, 2 or 3 and the track index travel
                    // through both steps in the pending fields.
                    if (canWriteSettings())
                        requestRingtonePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                // Set the track as the notification sound but only if set notification enabled
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                // Set the track as the alarm sound but only if set alarm enabled
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                // Share this track but only if share enabled
                if (contextShareEnabled) {
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(Audio204064.this, appIndex));
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 11:
                // Download and play the selected track
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Get the pending intent to start the audio service
                        final int requestCode2 = RequestCodes.next();  // otherwise PendingIntent may return one previously cached
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = trackItem.title;
                        Intent intent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio204064_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("syvito.somaligabay.extra.TITLE", trackTitle);
                        // The service also gets a PendingIntent that starts the manager's load of
                        // Audio204064_playlist.json, along with the playlist id and the manager's
                        // action prefix.
                        final Intent loadIntent = Audio204064_PlaylistManager.createLoadIntent(this, "Audio204064_playlist.json");
                        intent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode2, intent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise the cache service is started with the DOWNLOAD action,
                            // AUTOPLAY true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                            } else {
                                // Start up the audio cache service and download and play the file
                                Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            // Record in Analytics
                            final String event = getAnalyticsEventName();
                            final String activity = getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio204064");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                // Download the selected track
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    // A plain download uses the same track checks as download-and-play, but sends
                    // AUTOPLAY false and no play intent.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(trackItem.uri);
                        else {
                            // Start up the audio cache service and download but do not play the file
                            final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("syvito.somaligabay.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel downloading the selected track
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            case 14:
                // Start playing the selected track
                playTrackAt(trackIndex);
                // Record in Analytics
                final String event1 = getAnalyticsEventName();
                final String activity1 = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio204064");
                break;
            case 15:
                // Start playing the selected track
                playTrackAt(trackIndex);
                // Record in Analytics
                final String event2 = getAnalyticsEventName();
                final String activity2 = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio204064");
                break;
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        needUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete the selected track
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // Deletion goes to a bound cache service directly; otherwise the service
                        // is started with the DELETE action and the track URI.
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(trackItem.uri);
                        else {
                            // Start up the audio cache service and delete the file
                            final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("syvito.somaligabay.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above returns true, including when its guard skipped the action.
        return true;
    }

    /**
     * Stores the request so the permission callbacks can finish it. If storage permission is
     * already held, it acts at once and clears the pending pair. Otherwise it shows a rationale
     * dialog first when the platform asks for one, or requests the permission directly. Either way
     * onRequestPermissionsResult receives the request code 1, 2 or 3.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission interactively
                                        ActivityCompat.requestPermissions(Audio204064.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Ask for the permission interactively
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Build the dialog and show it
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The callback carries only the request code, so the track comes from pendingTrackIndex,
        // stored when the request was made.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other requests: Forward results to base class
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;     // either request was granted or not -- either way we're done with this request
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pair, then asks the user before opening the system write-settings screen for this
     * package under request code 50. onActivityResult checks access again and continues with the
     * storage permission step using the stored pair. Declining or cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Explain to the user the app needs to write settings
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission using intent
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Before API 23 there is no runtime check for this access, so true is returned.
     */
    private boolean canWriteSettings() {
        // For SDK 23 or above (M or above), check if can write settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this))
                return false;
        }
        return true;
    }

    /**
     * Called from the stream info callback in onPrepareDialog, and visible to the rest of the
     * package. It clears the task and pending item at once, then on the main thread closes the
     * progress dialog, fills the info fields and shows the dialog with id 2.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        /*
          Called when track information loads.
         */
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String newline = System.getProperty("line.separator");
                    // Null, or identity with ShoutcastInfo.empty() by ==, means there is no stream
                    // metadata, so only the item title is shown and the stream section stays
                    // hidden.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Apply the ShoutCast metadata
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title goes below the item title after two line
                            // separators, for example "Radio X", a blank line, then "Song Y".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has one line each for status (online when status is
                        // non-zero), current and unique listeners, peak listeners, max listeners
                        // and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are set to empty strings here, so their sections are
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    private boolean isNewHtml(final String newHtml) {
        // Returns false for null and for a value equal to lastBadHtml. While lastBadHtml is null,
        // every non-null value counts as new.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        /*
          Returns the track info dialog (2) or the track info progress dialog (3).
         */
        final Dialog dialog;
        // These are managed dialogs: each is created once per id and reused until removeDialog,
        // which is why the content is filled in onPrepareDialog. Removing id 3 after each lookup
        // makes the next showDialog(3) build a fresh progress dialog.
        switch (id) {
            case 2:
                // Show the track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The layout is inflated with a null parent, so the root's layout params are not
                // applied; the AlertDialog provides the container. The view is kept for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Show track info progress dialog
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup. When no task is
                // running, the dialog is not removed here.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        /*
          Fills in the track info dialog or starts getting the track info.
         */
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider line and text when its text is non-empty and is set to GONE otherwise.
                // The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the height of
                                // the new description text is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Get track info
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // For a live stream, the stream metadata is queried unless this stream's last
                    // lookup failed. In that case the info dialog is shown at once with empty
                    // stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // Start up asynchronous task to get the streaming info and display the results
                            final StreamInfoTask.ResultCallback streamInfoListener = new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    onTrackInfoLoaded(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -1 and -3 record the failing value, so only those
                                    // failures make the next request skip the lookup.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoLoaded(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Non-stream tracks read their tags through Audio204064_TrackInfoListener,
                        // from an asset descriptor or from the remote URI.
                        final TrackInfoListener fileInfoListener = new Audio204064_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // Local file
                            AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                // Get the folder if there is one
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                // openFd throws when the asset is missing or stored compressed.
                                // The catch then shows the info dialog with only the title and
                                // description.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending track, the progress dialog is simply closed; the removal is
                    // posted to the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                // 50 is the code used for the write-settings screen. Its resultCode is ignored and
                // access is checked directly. The flow continues only when both pending values are
                // still set.
                if (canWriteSettings()) {
                    final int requestCode2 = pendingRequestCode;
                    final int trackIndex = pendingTrackIndex;
                    if (requestCode2 != -1 && trackIndex != -1)
                        requestRingtonePermission(requestCode2, trackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        /*
          Tells whether the device has a phone radio.
         */
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; false is returned only for
        // PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused. The
     * ringtone type also needs a phone radio, while notification and alarm sounds do not.
     * SetRingtoneService does the work, given the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns a description of the track for sharing
     */
    private String describeTrack(final AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present. For example, title
        // T, no album, artist A and year 1999 give "T (A, 1999)", and a title alone gives "T". The
        // URI is appended when shareable. Without a title, the URI alone is used. The result is
        // always wrapped in listening_to, even when the text is empty or the item is null.
        String text = "";
        // If the track title isn't blank, include some other info
        if (item != null) {
            String trackTitle = item.title;
            boolean hasTrackTitle = trackTitle != null && trackTitle.length() > 0;
            if (hasTrackTitle) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (!hasAlbumTitle && !hasArtist && !hasYear) {
                    text = trackTitle;
                } else {
                    trackTitle += " (";
                    if (hasAlbumTitle) {
                        trackTitle += albumTitle;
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
                    text = trackTitle;
                }
                // Add the URL if it should be shared
                if (item.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        // Get the view id
        int id = view.getId();
        // Call the appropriate method to process the button click
        if (id == R.id.play) {
            // Play hands the local playlist to the service and plays its current index, or 0 with
            // no playlist, with player type 0. Auto-resume is not changed here.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();
                playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                // Record in Analytics
                final String event = getAnalyticsEventName();
                final String activity = getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio204064");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local cursor moves and the list is redrawn, and nothing starts playing.
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            // Swap the shuffle mode--get the other mode and show a message
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycle the repeat mode and show a message
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The mode is looked up in this order: the stored preference, then the local playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Determine the repeat mode
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // There is no saved repeat mode preference, so fall back on defaults
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The mode is looked up in this order: the stored preference, then the local playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Determine the shuffle mode
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            // There is no saved shuffle mode preference, so fall back on defaults
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it under
     * REPEAT_MODE and shows the message. A null or empty message, as the options menu passes,
     * shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        // Remember the mode by putting it into the shared preferences
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        // Show the message if it isn't blank
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Switching to SHUFFLE reorders the local playlist. The service's playlist is reordered too,
     * unless it already has the same order as the local one. Switching to SEQUENTIAL only changes
     * the mode fields; nothing is reordered here. The mode is stored under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Remember the shuffle mode for the original playlist
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // Set the shuffle mode in the playlist that is actually playing
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle unless it already has the same order as this playlist
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Remember the mode by putting it into the shared preferences
        final SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Show the message if it isn't blank
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shows a refresh animation on the Refresh option menu
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;              // no need to start when ready since we already started
        } else {
            startProgressWhenReady = true;               // options menu not ready yet -- keep this on
        }
    }

    /**
     * Stops the refresh animation on the Refresh option menu
     */
    private void stopRefreshAnimation() {
        // The deferred-start flag is cleared even when the item is missing, so a later menu
        // creation does not start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the player controls to match the state of the audio service
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop drops the reference. Without a
        // seek bar in the layout, nothing else here is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // Set the track text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set the position
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar and the elapsed time
                    // show 0 and 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else
                        setTimeTotal("0:00");
                    // Set a runnable to update the progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Allow the user to seek
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is still the one
                        // playing; the time label follows the thumb either way.
                        if (fromUser) {
                            if (audioService != null) {
                                // Set the position in the audio service
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                // Set the TextView to show the new position
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the state of the Play and Pause buttons
                setPlayButtonsVisible(audioService.isPlaying());
                return;
            }
            // This branch runs when the service is missing or plays another playlist. The bar is
            // disabled, the controls are reset to no track, and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            // Set the UI to say there is no track
            setPlayButtonsVisible(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tells the Audio204064_PlaylistManager class to load a playlist in the background.
     *
     * @param maxAgeMillis the maximum age of the saved playlist that will be accepted
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist from resources instead.
        final Intent loadIntent = new Intent("syvito.somaligabay.Audio204064.PlaylistManager.action.LOAD", null, this, Audio204064_PlaylistManager.class);
        loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio204064_playlist.json");
        loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Tells the Audio204064_PlaylistManager class to save the current playlist as a json file.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("syvito.somaligabay.Audio204064.PlaylistManager.action.SAVE", null, this, Audio204064_PlaylistManager.class);
        saveIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio204064_playlist.json");
        // The playlist is placed in the manager's slot before the SAVE service starts, and is
        // written to the same file that loadPlaylist reads.
        Audio204064_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayButtonsVisible(boolean running) {
        // Play button is hidden and pause button shown while this playlist is playing
        running = running && isCurrentPlaylistPlaying();
        // Fill in missing references to buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (running)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (running)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other
            // mode reset the shuffle drawable and tint it inactive.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS uses the plain repeat
            // drawable; both end with the active tint. OFF and any other mode use the plain
            // drawable with the inactive tint.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show a message in a toast that disappears quickly
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The single toast is created lazily with empty text,
        // and later calls replace its text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the text of the time_total TextView
     */
    private void setTimeTotal(String time) {
        // The view is looked up once and then cached; it stays null if the layout lacks it, and
        // the text is then dropped.
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Sets the text of the time_current TextView
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Sets the track title
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so the title still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Show the current time but stop blinking
     */
    private void showCurrentTime() {
        // Stops blinking and forces the time visible. Nothing happens before time_current has been
        // looked up.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current time
     */
    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Resets the seek bar and the current time
     */
    private void resetPosition() {
        // Used when the service stops: it zeroes the bar and shows 0:00 without disabling the bar.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Returns true if the cached file with the given name exists
     */
    private boolean isCachedFileExists(String fileName) {
        // The cache service supplies the file path. The check needs a bound cache service and a
        // non-empty file name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Puts the audio service on the new playlist, keeping the current track if it is the same playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly. If the service's
        // playlist differs from the field and is not the same playlist as newPlaylist, the method
        // returns without changing the service. Otherwise the current index is carried over, and
        // the player state is copied before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // isEqualTo is tested against the playlist field, which callers have already set to
                // newPlaylist. When they match, no index is carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, if the item with URI U moved to position 4,
                    // the index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Try to set the index to point to the current track
                        AudioItem curTrack = audioService.getCurrentItem();
                        if (curTrack != null) {
                            index = newPlaylist.indexOf(curTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(curTrack.uri);
                        } else
                            index = -1;
                    }
                    // An index that does not fit the new list, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /* Runnable to update the progress on the seek bar periodically */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing. The chain ends when
            // playback stops or a reference is null, and refreshPlaybackUi starts it again. A
            // position of -1 is passed to the bar, which clamps it to 0.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Only keep updating the progress if the track is still playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /* Implements ServiceConnection interface to handle binding and unbinding service */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The service is reached through the ServiceBinder's serviceRef. After this the
            // controls are redrawn, and blinking starts if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
            serviceBound = true;        // we are now bound to the service
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // If the service holds the same non-empty playlist, its instance is adopted here
                // and in the adapter, so later index and mode changes touch the object the service
                // plays. If it holds no playlist or an empty one, this screen's playlist is handed
                // over. A different non-empty playlist is left alone.
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() != 0) {
                    // Use the service's instance if it plays the same playlist
                    if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
                        playlist = serviceCurrentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceCurrentPlaylist);
                    }
                } else {
                    // Set the playlist in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Pending auto-play runs here for playlists that arrived before the service
                // connected, and the flags are cleared so it does not run twice.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Update the mode indicators
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, which makes the next playTrackAt bind again.
            serviceBound = false;
        }
    };

    /**
     * Implements the ServiceConnection interface to handle binding and unbinding the AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // Once connected, the cache service is used directly by the context menu cache actions
            // and by PlaylistCacheTask; without it, those actions start AudioCacheService with
            // intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
            cacheBound = true;        // we are now bound to the service
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio204064_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // metadataLoader is dropped together with the connection.
            metadataLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // oldPlaying works out to: a service exists, and it has no playlist or the same
            // playlist as this screen's current one. The loaded playlist then replaces the field,
            // keeps the stored modes, is synced into the service and adapter, saved back, and
            // handed to the service again when oldPlaying is true.
            if ("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the audio service should be put on the loaded playlist
                final boolean oldPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the playlist field is replaced, because the fallbacks
                // in getRepeatMode and getShuffleMode read that field.
                final Playlist.RepeatMode backupRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode backupShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio204064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Retain the modes from the old playlist
                    playlist.repeatMode = backupRepeatMode;
                    playlist.shuffleMode = backupShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Repeat/Shuffle
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();        // Save the updated playlist
                    if (oldPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Make sure the player UI is consistent with the service state
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt by expansion from
                // resources, which also shows the spinner.
                expandPlaylist();
                return;
            }
            if ("syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when no playlist came back.
                final boolean oldPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode backupRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode backupShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio204064_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Retain the modes from the old playlist
                    playlist.repeatMode = backupRepeatMode;
                    playlist.shuffleMode = backupShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Repeat/Shuffle
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (oldPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Runs for ERROR broadcasts that carry a STATUS extra. Of the error statuses, only
            // ERROR_EXPANDING stops the spinner. valueOf throws for a status name that is not a
            // PlaylistStatus constant.
            if (!"syvito.somaligabay.Audio204064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "syvito.somaligabay.Audio204064.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle errors
                final String statusText = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only react to broadcasts about this playlist
            if (!isCurrentPlaylistPlaying())
                return;
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, shows the pause button and resets the
                    // bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonsVisible(true);
                        showCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    // Stopped resets the position and buttons, and blanks the title unless it
                    // already reads no_track.
                    case Stopped:
                        resetPosition();
                        setPlayButtonsVisible(false);
                        showCurrentTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        showCurrentTime();
                        break;
                    // Paused brings back the play button and starts blinking the elapsed time.
                    case Paused:
                        setPlayButtonsVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after any state change so the rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }
            if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and a real title is showing.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // ERROR broadcasts put their message in the title; TRACK_CHANGED broadcasts make no
            // change here.
            if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                    && "syvito.somaligabay.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each track's cache entry with the cached
     * files, the network state and the service's playback. It returns whether anything changed, so
     * onPostExecute can redraw the list. The activity field must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio204064 activity;

        @Override
        protected final void onPostExecute(final Object o) {
            // Refresh the list if the cache has been modified
            final Boolean cacheChanged = (Boolean) o;
            // The Boolean result is unboxed here, and the redraw is skipped when the task was
            // cancelled or the recycler is gone.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Fixes discrepancies between the cache state of every item and its files and playback state.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            final Playlist playlist = activity.playlist;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // caching says whether cached files may be used, and downloading whether the
                // network is available for resuming queued downloads.
                boolean caching = NetworkState.isCacheAllowed();
                boolean downloading = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // so no item counts as current.
                    AudioItem currentTrack = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    cacheChanged = false;
                    for (int index = 0; index < len && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameTrack(currentTrack);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                                // A retained entry stops being retained when caching is not
                                // allowed or its file is gone. A downloaded entry that is not
                                // retained becomes retained if its file exists, and otherwise goes
                                // back to NONE.
                                if (cacheEntry.retain) {
                                    // Retained - stop retaining if the file can't be used
                                    if (!(caching && activity.isCachedFileExists(cacheEntry.fileName))) {
                                        activity.audioCacheService.setRetain(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFileExists(cacheEntry.fileName)) {
                                        // Downloaded, retain file
                                        activity.audioCacheService.setRetain(url, true);
                                    } else {
                                        // Downloaded but file doesn't exist--go back to no cache
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // The state used below is the one on the entry fetched before the
                                // setRetain and setStatus calls above.
                                CacheItem.CacheState status = cacheEntry.state;
                                if (downloading && status == CacheItem.CacheState.QUEUED) {
                                    // Resume downloading a queued track
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!matches || !current)) {
                                    // It is not playing anymore
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service, or
                            // PAUSED. When it is neither playing nor paused, continue skips the
                            // change flag for this item.
                            if (matches && current) {
                                // Set the state of the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the retain and downloaded states are reconciled;
                    // playback states are left as they are.
                    int len = activity.playlist.size();
                    cacheChanged = false;
                    for (int index = 0; index < len && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                                if (cacheEntry.retain) {
                                    // A retained entry whose file is still usable is skipped
                                    // without marking a change.
                                    if (caching && activity.isCachedFileExists(cacheEntry.fileName))
                                        continue;
                                    activity.audioCacheService.setRetain(url, false);
                                } else {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (caching && activity.isCachedFileExists(cacheEntry.fileName)) {
                                        activity.audioCacheService.setRetain(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
