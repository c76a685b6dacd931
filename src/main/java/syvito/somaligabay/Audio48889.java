/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle, repeat
 * and seek controls that drive the bound AudioService. The playlist is built directly from
 * resource arrays when it is not expandable. Otherwise Audio48889_PlaylistManager is started to
 * load or expand a saved JSON copy, and the result arrives through PlaylistManagerReceiver, which
 * installs it in the list and reconciles it with the service's playlist. onStart binds the service
 * and registers the local broadcast receivers, and onStop undoes both, so every start is paired
 * with a stop. Service broadcasts update the title, seek bar, buttons and blinking time through
 * AudioServiceReceiver, while shuffle and repeat choices persist in shared preferences. Row
 * context menus lead to the track info dialogs and to the permission flow for setting a track as a
 * system sound.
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

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen built on the base activity. It acts as the click listener for the transport
 * buttons, and as the row click and row context menu listener that PlaylistAdapter calls back
 * into.
 */
public class Audio48889
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; it is used only by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker rather than by this
        // class.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from a string array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Keys for the instance-state Bundle: onSaveInstanceState writes each of them and onCreate
     * reads them back when the activity is recreated.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Keys in the per-activity preferences from getPreferences. saveListPosition writes all three,
     * but restoreListPosition reads back only the list index.
     */
    private static final String LAST_TRACK_INDEX = "currentTrack";
    private static final String LAST_PLAYER_STATE = "playerState";
    private static final String LAST_LIST_INDEX = "listIndex";
    /**
     * Keys in the shared "syvito.somaligabay.AudioActivity" preferences file. The values are enum
     * name() strings that the load methods turn back into constants with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * True while the track info dialog is meant to be on screen. showTrackInfo sets it, and the
     * dialog's OK and cancel handlers clear it; it is saved so a recreated activity refills the
     * dialog and fetches a fresh playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog shows. It is saved as a
     * Parcelable, so a recreated activity knows a fetch was in progress, and it is cleared when
     * info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile, so a write made on one thread is visible to reads on another. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked.
     */
    private String statusText;
    /**
     * The activity's own playlist. It may be swapped for the service's instance in
     * onServiceConnected, or for the manager's instance in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retaining;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader pendingLoad;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are ready.
     * onCreate resets it to false, and each autoplay path clears it after use.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept in the options menu. It is set only for expandable
     * playlists and is saved with the instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * -1 until onCreate fills it from AppInfo.getAppId. It is later passed to AppInfo.getAppName
     * to build the fallback share text.
     */
    int themeId = -1;

    private View trackInfoView;

    /**
     * Ids for managed dialogs: showDialog creates them through onCreateDialog and refills them
     * through onPrepareDialog each time they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVAL_PROGRESS = 3;
    /**
     * Request codes for the storage permission request. The same value is kept in
     * pendingRequestType. They differ from the TYPE values (alarm is request 3 but type 4), so
     * requestWritePermission and onRequestPermissionsResult translate one into the other.
     */
    private static final int REQ_CODE_SET_RINGTONE = 1;
    private static final int REQ_CODE_SET_NOTIFICATION = 2;
    private static final int REQ_CODE_SET_ALARM = 3;
    /**
     * Sound types sent to SetRingtoneService and to getRingtoneLabel; any other value makes
     * getRingtoneLabel throw.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to continue
     * the sound flow.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * Together with pendingTrackIndex, remembers which sound action and which row are waiting on
     * the permission dialogs. -1 means nothing is pending, and each exit path of the flow resets
     * both fields.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected and refreshPlaylistView each clear it after acting on it.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors, 0xDFFFFFFF until applyToolbarColors runs. Primary tints the main controls,
     * texts and active indicators; secondary tints inactive indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true between onServiceConnected and onStop or disconnect. serviceBinding is
     * set as soon as bindService is called, so that onStart does not bind twice before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The pending load is dropped when this flag goes false on disconnect.
     */
    private boolean cacheBound;
    // the ringtone, sound and share actions are disabled
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates one context menu entry in onCreateContextMenu and the matching branch in
     * onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean optionsShareAllowed = false;

    /**
     * Visibility phase of the current-time text, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * runnables posted later run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Connection to AudioService. On connect it takes the service from the binder's serviceRef,
     * refreshes the controls and reconciles the two playlists. It then runs any pending autoplay
     * and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder service = (ServiceBinder) iBinder;
            // serviceRef.get() may yield null, which is why every later use of audioService checks
            // for null.
            audioService = (AudioService) service.serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlists are reconciled, so it reflects whatever the
            // service already holds.
            updatePlaybackUi();
            // A paused service that is on this playlist makes the current time blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciling needs both a local playlist and a live service; without either, the
            // playlist handoff and the autoplay are skipped.
            if (playlist != null && audioService != null) {
                final Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
// currently preparing or playing;
// see if it's what we're expecting to play
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        // Adopting the service's instance makes the activity and the service share
                        // one object, so the list shows the service's current index.
                        playlist = loadedPlaylist;
                        // Resets the start offset and turns auto-resume off before any playTrack
                        // call below can start playback.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
// the service has not been initialized
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit autoplay track takes precedence over autoPlayPending. Both are
                // cleared after use, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators use the saved preferences first, so they match what the user picked
            // even when the service reports other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects "audio_cache.dat" and then calls
     * mergeAndDelete with this screen's own "Audio48889_cache.dat"; the select comes before the
     * merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            final ServiceBinder service = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) service.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio48889_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            pendingLoad = null;
        }
    };
    /**
     * Background pass that reconciles cache entries with files and playback state; onStop cancels
     * it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the flag.
     * Starting from false, the ticks go hide, show, hide, and so on. Nothing happens before the
     * time view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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
     * Polls the service position into the seek bar and the time text. It reposts itself every 1000
     * ms only while the service reports isPlaying, so polling stops on its own after a pause or
     * stop; updatePlaybackUi starts it again. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        final String currentTimeText = TimeFormatter.format(newPosition);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(newPosition);
                        final String currentTimeText = "0:00";
                        setCurrentTimeText(currentTimeText);
                    }
                    if (audioService.isPlaying()) {
                        final long delayMillis = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio48889_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": the lower-cased "Audio" with "_event" added.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup order: inflate the music controls, wire the buttons, configure the list, restore the
     * saved state, pick the playlist source, and apply the colors. savedInstanceState is non-null
     * only when the activity is being recreated.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio48889_activity_title);
        // The stub is swapped for the music_controls layout. setInflatedId(-1), which is
        // View.NO_ID, lets the inflated view keep the id from its own layout.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields and looked up only when not yet set;
        // updatePlayPauseButtons reuses the same cache.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change the list's own size, so
        // it can skip re-measuring.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once, so a preset value is kept.
        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }
        // Becomes true when the restored state shows the track info dialog or an info fetch in
        // progress. It forces the playlist load below to use a maximum age of 0.
        boolean scheduledProgress;
        if (savedInstanceState != null) {
            scheduledProgress = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = scheduledProgress;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means the retrieval dialog was up, so this counts as a
            // scheduled progress even if the info dialog was not showing.
            if (pendingItem != null) {
                scheduledProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the last title back on screen; setTrackTitle also stores it in statusText
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            scheduledProgress = false;
        }
        final Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreating the activity on rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification extra is read here, but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made; its result will
        // arrive through PlaylistManagerReceiver.
        if (!Audio48889_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48889_track_types, R.array.Audio48889_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When track info is showing or being
                // fetched, 0 is passed instead.
                long maxAgeMillis = 86400000; // a day in millisecs
                if (showingTrackInfo || scheduledProgress) {
                    maxAgeMillis = 0;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the file, title,
                // description and type arrays. It gets the current shuffle and repeat modes and
                // the class name as its id, and is shown at once with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio48889/playlist_4";
                Playlist.PlaylistExpander expanderEx = expander.fromResources(this,
                        R.array.Audio48889_track_files,
                        R.array.Audio48889_track_titles,
                        R.array.Audio48889_track_descriptions,
                        R.array.Audio48889_track_types);
                expanderEx.loadMode = Playlist.LoadMode.AUTOMATIC;
                expanderEx.shuffleMode = getShuffleMode();
                expanderEx.repeatMode = getRepeatMode();
                expanderEx.id = getClass().getName();
                playlist = expanderEx.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed. After recreation, the values restored
            // from the Bundle are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio48889_track_types, R.array.Audio48889_track_files);
            }
            // Restores the refresh spinner while an expansion is still running.
            if (Audio48889_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adBanner);
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means the primary color is taken from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means the primary color is read from the toolbar theme; if the theme attribute
     * is missing, the previous primary is kept. Because -1 is also opaque white (0xFFFFFFFF), that
     * color is always treated as a theme request. Secondary starts equal to primary and is derived
     * from the theme when one exists. Primary then tints the play, pause, prev and next buttons
     * and the title and time texts; secondary tints the shuffle and repeat indicators.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                final Context backgroundColor = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(backgroundColor);
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        // The theme is looked up again here because the first lookup happens only in the -1
        // branch.
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final Context backgroundColor = ThemeUtils.getThemedContext(this, themeId);
            secondaryColor = ThemeUtils.getSecondaryColor(backgroundColor, primaryColor);
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // A swatch of -1 leaves the controls' background unchanged. The text color is always
        // passed on, so a text color of -1 makes applyToolbarColors re-read the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed each time the screen starts.
        playbackSource = PodcastPreferences.getPlayerType(this);
// start and bind the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so registrations never stack. Being local broadcasts, they are
        // delivered only within this process.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from the service state, which is still null at this point if the
        // binding has not completed.
        updatePlaybackUi();
    }

    /**
     * onRestart runs only when returning from the stopped state. A stored EXPANDED status starts
     * the expansion again; a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio48889_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    requestPlaylistLoad(86400000L);
                }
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
        // The scroll position is stored on every pause so restoreListPosition can return to it
        // after the playlist is reloaded.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Teardown mirrors onStart. It saves the playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, and unregisters all three receivers. It also
     * drops the cached title and seek bar views so the next start looks them up again, stops the
     * blink and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (Audio48889_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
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
        // With titleView null, the next updatePlaybackUi rewrites the title from the service's
        // now-playing text.
        titleView = null;
        seekBar = null;
        stopBlink();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super.onDestroy, so its callback does not try to show
        // dialogs on a finished activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called by the framework during a configuration change before the old instance is
        // destroyed; onPause resets the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when present, so onCreate reads null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio48889_PlaylistManager to expand the playlist. A playlist carrying only folder,
     * modes and id is stored as the manager's loaded playlist, and the resource array ids go in
     * the intent instead of the fromResources call used in onCreate. SAVE_AFTER_EXPANDING makes
     * the manager write the result to the same JSON file. The spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "syvito.somaligabay.Audio48889.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio48889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio48889/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The handoff happens through a static setter, so it must come before startService for the
        // manager to see it.
        Audio48889_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48889_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48889_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48889_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48889_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48889_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once, with this activity as its click and context menu listener;
     * later playlists are swapped into it. After scrolling to the saved position, pending autoplay
     * starts only if the service is stopped, or paused on another playlist, so playback of this
     * same list is not interrupted. If neither autoplay request is set, the method returns before
     * clearing anything.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio48889));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when the play was skipped, so the request fires at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, for example a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio48889");
    }

    /**
     * Moves the playlist's current index first, then reads the row's item from the adapter. With
     * an item and a service, it gives the playlist to the service, starts the play action with the
     * track index, and drops the cached title view so the title is rewritten. If the service is
     * not bound it binds again, and otherwise it refreshes the controls. Without a service only
     * the local index moves.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
                (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces updatePlaybackUi to take the new track's title instead of keeping the old
                // one.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * True only when both sides exist and isSamePlaylist matches the service's playlist to ours.
     * Service broadcasts and most controls act only when this holds.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }

    private SharedPreferences getPrefs() {
        final String prefsFileName = "syvito.somaligabay.AudioActivity";
        // A named preferences file, separate from the per-activity file used for the list
        // position.
        final SharedPreferences prefs = getSharedPreferences(prefsFileName, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, and
     * persists the mode name. commit writes synchronously and its boolean result is not checked.
     * Menu callers pass null, so only button presses show a toast.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
     * playlist gets the same mode but is reshuffled only when there is no local playlist or
     * hasSameOrder reports a different order, so one shuffle can serve both lists. Turning shuffle
     * off does not restore the original order here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServiceList = null;
        if (audioService != null) {
            audioServiceList = audioService.getPlaylist();
        }
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || audioServiceList.hasSameOrder(playlist) == false) {
                    audioServiceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. Because loadRepeatModePref supplies OFF as its default, the
     * fallbacks to the playlist, the service and OFF are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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
     * Same precedence as getRepeatMode: the saved preference first, whose default is SEQUENTIAL,
     * then the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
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

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String defaultModeName = Playlist.RepeatMode.OFF.name();
            final String modeName = prefs.getString(PREF_REPEAT_MODE, defaultModeName);
            // valueOf throws IllegalArgumentException if the stored name does not match a current
            // enum constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final Playlist.ShuffleMode defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            final String defaultModeName = defaultValue.name();
            final String modeName = prefs.getString(PREF_PLAYLIST_MODE, defaultModeName);
            // As with the repeat mode, a stored name that no longer matches a constant makes
            // valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION). With a playlist,
     * it also stores the player state name and the current index, in one synchronous commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = (firstVisibleChild != RecyclerView.NO_POSITION) ? firstVisibleChild : 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LAST_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(LAST_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(LAST_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is kept as an always-shown action only when optionsShareAllowed is set, and
     * is removed otherwise. The refresh item is kept only when needRefresh is set, and a spinner
     * requested earlier is replayed on it. The final call goes to a superclass overload that
     * receives the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareAllowed) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ticks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL shows as on, and any repeat mode other than ONE_TRACK or ALL_TRACKS shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            final SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                final MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            final SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu commands. Repeat choices need a playlist. The shuffle cases leave handled false, so
     * those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion, so refreshPlaylistView can
                // return to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio48889");
                handled = true;
                break;
            // Builds the share text. When the service has a track, it is the now-playing text
            // (unless that is the no_track string) wrapped in listening_to, followed by the item's
            // URI if it can be shared. Otherwise the playlist's current item is formatted by
            // buildShareText. If the text is still empty, the app name wrapped in listening_to is
            // used.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, t);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current item, so the text stays empty and falls
                    // through to the app name.
                    if (playlist.getCurrentIndex() != -1) {
                        title = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stops the service through a started intent; the menu counts as handled even
                // without a service.
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The group id of each entry selects the action in onContextItemSelected, and the item id
     * carries the row position. The track info entry (group 6) is added only when the row has an
     * item. The ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextCtl, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextCtl.setHeaderTitle(item.title);
                contextCtl.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextCtl.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextCtl.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextCtl.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextCtl.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextCtl.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position set in onCreateContextMenu. A value of -1 is passed on to
        // the superclass untouched.
        final int position = item.getItemId();
        if (position != -1) {
            // Dispatches on the group id; each case works on the row given by position.
            switch (item.getGroupId()) {
                // Groups 14 and 15 both play the row and log the same analytics event.
                case 14:
// Play Now
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48889");
                    break;
                case 15:
// Stream From Remote
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48889");
                    break;
                // Pauses only when the service is playing this playlist and this row is its
                // current track; for other rows nothing happens.
                case 16: {
// Pause
                    if (audioService != null && playlist != null) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Same guard as pause: only the current track of the playing list can be stopped
                // from its row.
                case 17: {
// Stop
                    if (audioService != null && playlist != null) {
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current playing row, it seeks to 0 and resets the cached progress. For
                // other rows it only resets the cached progress, and only when the cache service
                // is bound. The list is redrawn whenever either change was made.
                case 18: {
// Rewind to the beginning
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or by starting AudioCacheService with
                // the DELETE action and the row's URI when it is not bound.
                case 19: {
// Delete
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(currentItem.uri);
                            } else {
                                final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Only downloadable items that are not live streams qualify. A PLAY intent for
                // AudioService, with index, playlist id, manager prefix, title and a PendingIntent
                // that reloads the saved playlist, is wrapped in a PendingIntent. The cache
                // service fires it when the download finishes.
                case 11: {
// Play After Download
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the load and play
                            // PendingIntents distinct, since PendingIntents that share a request
                            // code and an equal intent are treated as one.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlistRef = playlist;
                            final String title = currentItem.title;
                            final Intent intent = new Intent("syvito.somaligabay.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (playlistRef != null) {
                                intent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID",
                                        playlistRef.id);
                            }
                            intent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio48889_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio48889_PlaylistManager.createLoadIntent(this,
                                    "Audio48889_playlist.json");
                            intent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            // The download goes to the bound cache service, or to a started
                            // DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(currentItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", currentItem.uri);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio48889");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a plain download with autoplay off, using the same eligibility test as
                // group 11.
                case 12: {
// Download
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri);
                            } else {
                                final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no started-intent fallback.
                case 13: {
// Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 share a two-step flow. If system settings can already be written,
                // it goes straight to the storage permission step; otherwise the user is sent to
                // the write-settings screen first, and onActivityResult resumes the flow.
                case 1:
// Set Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQ_CODE_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQ_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
// Set Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQ_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestSettingsPermission(REQ_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case 3:
// Set Alarm Sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(REQ_CODE_SET_ALARM, position);
                        } else {
                            requestSettingsPermission(REQ_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                // Shares one row's formatted text as plain text, showing a toast when the playlist
                // or item is missing.
                case 4: {
// Share
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String title = buildShareText(selectedItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and shows the progress dialog; the actual fetch starts in
                // onPrepareDialog.
                case 6: {
// Track Info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_RETRIEVAL_PROGRESS);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports the event as consumed, even when its guards skipped
            // the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending action and row first. Without storage permission, it shows a rationale
     * dialog when the platform asks for one, or requests the permission directly with the sound's
     * request code, and the answer comes back in onRequestPermissionsResult. With the permission
     * already granted, it maps the request code to the matching TYPE value, calls setAsSound at
     * once, and clears the pending state.
     */
    private void requestWritePermission(final int writeRequested, final int position) {
        pendingRequestType = writeRequested;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending type as it stands when the button is pressed,
                                // not the argument of the outer call.
                                ActivityCompat.requestPermissions(Audio48889.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, writeRequested);
            }
        } else {
            switch (writeRequested) {
                case REQ_CODE_SET_RINGTONE:
                    setAsSound(position, TYPE_RINGTONE);
                    break;
                case REQ_CODE_SET_NOTIFICATION:
                    setAsSound(position, TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_SET_ALARM:
                    setAsSound(position, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument, so No
        // clears the pending state just as a cancel does.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okListener)
                .setNegativeButton(android.R.string.no, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the length check. The
     * pending state is cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending action, then asks whether to open the system write-settings screen for
     * this package. Yes starts it with REQ_CODE_WRITE_SETTINGS and keeps the pending state for
     * onActivityResult; No or cancel clears it.
     */
    private void requestSettingsPermission(final int writeRequested, final int position) {
        pendingRequestType = writeRequested;
        pendingTrackIndex = position;
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        final Uri uri = Uri.parse("package:syvito.somaligabay");
                        intent.setData(uri);
                        Audio48889.this.startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); earlier releases are treated as always
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Brings the service's playlist in line with a newly loaded one
    private void applyPlaylistToService(final Playlist newPlaylist) {
        // If the service's playlist already equals the activity's, only the player state is
        // copied. If it is a different playlist, the method returns without touching the service.
        // If the service has no playlist, the new one is installed directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioServiceList = audioService.getPlaylist();
            if (audioServiceList != null) {
                if (!audioServiceList.isEqualTo(playlist)) {
                    if (!audioServiceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by URI. For example, service index -1 with item X playing and X at row
                    // 5 of the new list gives index 5.
                    int targetIndex = audioServiceList.getCurrentIndex();
                    if (targetIndex == -1
                            || !AudioItem.areSame(audioServiceList.getItem(targetIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            targetIndex = newPlaylist.indexOf(playingItem);
                            if (targetIndex == -1) {
                                targetIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(targetIndex)) {
                        newPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // The start offset is reset so the next play starts at the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to manager broadcasts. LOADED and EXPANDED install the new playlist with the user's
     * modes and sync it with the service. NOT_LOADED starts an expansion. SAVED needs no action.
     * ERROR hides the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, by comparing the service's list with
                // the old local one. A service with no playlist also counts as playing it, while a
                // missing service does not.
                boolean servicePlaysPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    servicePlaysPlaylist = false;
                }
                // Modes are read before the swap, so the saved choices carry over onto the loaded
                // list.
                Playlist.RepeatMode repeatOption = getRepeatMode();
                Playlist.ShuffleMode shuffleOption = getShuffleMode();
                final Playlist newPlaylist = Audio48889_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatOption;
                    playlist.shuffleMode = shuffleOption;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back here. The expanded branch skips this because the
                    // expansion request already asks the manager to save.
                    savePlaylist();
                    // servicePlaysPlaylist is true only when audioService was non-null, so this
                    // dereference is covered.
                    if (servicePlaysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlaysPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    servicePlaysPlaylist = false;
                }
                Playlist.RepeatMode repeatOption = getRepeatMode();
                Playlist.ShuffleMode shuffleOption = getShuffleMode();
                final Playlist newPlaylist = Audio48889_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatOption;
                    playlist.shuffleMode = shuffleOption;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (servicePlaysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio48889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * the buttons, blink, seek bar and title for the new state and then redraws the rows.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) { return; }
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: it takes the service's title, shows pause, and
                    // resets the time to 0.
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
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // A paused track is marked by the blinking current time; Playing, Preparing
                    // and Stopped all stop the blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek bar field, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A leftover track title is blanked, but the no_track text is left in
                        // place.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their state markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String currentTimeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTimeText);
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, any other
                // text is replaced with a blank, unless the title already shows no_track.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newTitle = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background pass over every playlist row with a cache entry. It clears the retain flag on
     * entries whose file is gone, marks downloaded files as retained or resets them to NONE,
     * starts queued downloads while connected, and sets the current row's status from live
     * playback. It returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask
            extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected final Boolean doInBackground(final Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // File checks count only when caching is allowed. When isCacheAllowed is false,
                // every retained entry loses its retain flag and every downloaded entry is reset
                // to NONE.
                boolean connectedWifi = NetworkState.isCacheAllowed();
                boolean connected = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item in the isSameTrack comparisons.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each row, so cancel(true) from onStop
                        // ends the loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            final boolean currentTrack = playlistItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A retained entry keeps the flag only while its file still exists
                                // and caching is allowed.
                                if (cacheItem.retain) {
                                    final boolean externalOk = connectedWifi &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!externalOk) {
// file was removed
                                        activity.cacheService.setRetain(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean externalOk = connectedWifi &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (externalOk) {
// external media is still available
                                        activity.cacheService.setRetain(uri, true);
                                    } else {
// file was removed
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry starts downloading only while a network is
                                // available, and only for downloadable rows that are not live
                                // streams.
                                if (connected && (cacheState == CacheItem.CacheState.QUEUED)) {
// start downloading next in queue
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    if (!playingPlaylist || !currentTrack) {
// no longer playing that
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row's status is rewritten from the live service state on
                            // every pass: STREAMING or PLAYING while playing, and PAUSED when
                            // paused.
                            if (playingPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.retain) {
                                    final boolean externalOk = connectedWifi &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    // A retained entry whose file is still present needs no
                                    // change, so the rest of the row is skipped.
                                    if (externalOk) {
                                        continue;
                                    }
// file was removed
                                    activity.cacheService.setRetain(uri, false);
                                    updated = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean externalOk = connectedWifi &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (externalOk) {
// external media is still available
                                        activity.cacheService.setRetain(uri, true);
                                    } else {
// file was removed
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(final Boolean updated) {
            // Skips the redraw if the task was cancelled, or if the list view is gone.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * All access to the screen's state goes through this reference.
         */
        Audio48889 activity;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the file
     * is checked at the path the cache service gives.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Maps a TYPE value to its label. Anything else throws; for example 3, the alarm request code,
     * is not a TYPE value, since the alarm type is 4.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    private boolean hasPhoneService() {
        final TelephonyManager phoneMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        return phoneMgr == null  ||  phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn for mounted storage, a playlist, a valid row with an item, a non-live track,
     * and a phone when the type is a ringtone, with a specific toast for each failure. When all
     * pass, it starts SetRingtoneService with the item, the playlist folder and the type; the
     * service's answer comes back as a local broadcast.
     */
    private void setAsSound(final int position, final int ringtoneType) {
        if (isStorageMounted()) {
            // A local copy keeps one playlist reference through all the checks, even if the field
            // is swapped meanwhile.
            final Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || ringtoneType != TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        final String storageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Formats the title as "title (artist, album, year)", leaving out missing parts and their
     * commas, and adds the URI after a space when it can be shared. Without a title it uses the
     * URI alone. The result is always wrapped in listening_to. For example, title T, album A, year
     * Y and no artist give "T (A, Y)".
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                shareText = text;
            } else {
                final String source = item.uri;
                if (source != null && source.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, or at 0
     * without a playlist. Prev and next go to the service only when it plays this playlist, and
     * otherwise move the local index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The current index is sent as it is, so -1 reaches the service when
                        // nothing is selected.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48889");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist returns true only with a non-null service, which covers the
                // audioService dereference.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it only
     * sets refreshPending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists. The pending flag is cleared either way, so a
     * spinner requested before the menu existed is not shown later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Does nothing when no seek bar is found. When the service plays this playlist, it enables
     * seeking, loads the duration, position and total time, updates the title if needed, starts
     * polling while playing, installs the seek listener and sets the buttons. Otherwise everything
     * is reset to zero and no_track, the blink stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached yet,
                    // when nothing has been shown, or when it still shows no_track, so a title set
                    // by a broadcast is not overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        final String currentTimeText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    if (trackDuration != -1) {
                        final String totalTimeText = TimeFormatter.format(trackDuration);
                        setTotalTimeText(totalTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only touches from the user move the playback position, and only on this
                // playlist; dragging while another list plays just updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String currentTimeText = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTimeText);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null inside this branch, because the branch condition
                // requires it.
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
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
     * expansion. The maximum age is passed through as given.
     */
    private void requestPlaylistLoad(final long maxAge) {
        final Intent intent = new Intent("syvito.somaligabay.Audio48889.PlaylistManager.action.LOAD",
                null, this, Audio48889_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48889_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("syvito.somaligabay.Audio48889.PlaylistManager.action.SAVE",
                null, this, Audio48889_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48889_playlist.json");
        // The playlist is handed over through the static setter before startService, so the
        // manager saves this instance.
        Audio48889_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause is shown only when requested and the service is playing this playlist. Exactly one of
     * play and pause is visible once both buttons are found.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isPlayingPlaylist();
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
     * SHUFFLE tints the button with the primary color and keeps its drawable. Any other mode
     * resets the shuffle drawable and tints it with the secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * color; OFF and any other mode show the repeat icon in the secondary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    img.setColorFilter(color);
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so repeated taps replace its text rather than queueing new toasts. Null
     * or empty messages are ignored.
     */
    private void showToast(final String message) {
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
     * The time views are looked up lazily and cached.
     */
    private void setTotalTimeText(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio48889.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio48889.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTrackTitle(final String text) {
        // Stored before the view lookup, so the text is kept in statusText and saved state even
        // when no title view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) Audio48889.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Creates the managed dialogs. Cancelling the progress dialog cancels the running info task
     * and removes the dialog, so the next showDialog builds a fresh one; if no task is running,
     * cancelling only dismisses it. The info dialog's view is inflated here and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK and cancel handlers
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_RETRIEVAL_PROGRESS:
                String progressMessage = getString(R.string.getting_track_info);
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(progressMessage);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_RETRIEVAL_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                final Context context = this;
                trackInfoView =
                        LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Texts shown by the info dialog. showTrackInfo fills them, and they are saved and restored
     * with the instance state; package-private access lets other classes in the package set them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Runs on each showDialog. For the info dialog, while showingTrackInfo is set, each section's
     * heading, line and text appear only when that text is non-empty, and the title falls back to
     * track_has_no_title. For the retrieval dialog, it starts the fetch that matches the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // The artist, album, year, ShoutcastInfo and description sections each
                        // repeat the same show-or-hide pattern with their own views.
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View underline = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        underline = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        underline = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        underline = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        underline = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the description has been
                                    // laid out; otherwise the saved offset could exceed the
                                    // content height.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (underline != null) {
                                underline.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // For a live stream, a URI equal to lastBadHtml shows basic info without a network
            // call; other URIs start a StreamInfoTask. Other items use an AssetInfoTask for
            // bundled assets and a RemoteInfoTask otherwise, and their results go to
            // Audio48889_TrackInfoListener.
            case DIALOG_RETRIEVAL_PROGRESS:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (!isStatusChanged(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            pendingItem = item;
                            final StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                                @Override
                                public final void onResult(final ShoutcastInfo info) {
                                    // lastBadHtml is cleared when info comes back and set to the
                                    // returned html in onError when none does. isStatusChanged
                                    // compares the next item's URI against this value.
                                    if (info != null && info != ShoutcastInfo.empty()) {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(final String html, final int code) {
                                    lastBadHtml = html;
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(callback);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                new Audio48889_TrackInfoListener(Audio48889.this, item).onTrackInfo(info);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            currentTask = assetTask;
                            try {
                                final String uri = item.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Audio48889/playlist_4" and URI "a.mp3" give
                                // "Audio48889/playlist_4/a.mp3". A null or empty folder leaves the
                                // URI unchanged.
                                final String path =
                                        ((folder != null) && !("".equals(folder))) ?
                                                (folder + "/" + uri) : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a restore without a fetch, the
                    // progress dialog is removed. The removal is posted so it happens after the
                    // current prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_RETRIEVAL_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise.
     */
    private boolean isStatusChanged(final String urlString) {
        final String bad7 = lastBadHtml;
        boolean changed = (urlString != null) && !urlString.equals(bad7);
        return changed;
    }

    /**
     * Clears the task state at once, then on the UI thread replaces the progress dialog with the
     * info dialog. When ShoutcastInfo is present, the song title is added below the item title
     * after a blank line, and a status block lists online state, listeners, peak, maximum and
     * bitrate. Artist, album and year are blanked, the description comes from the item, and the
     * scroll resets to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_RETRIEVAL_PROGRESS);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // For example, item "Radio" with song "Live Set" becomes "Radio", two
                            // line separators, then "Live Set".
                            trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString((info.status != 0) ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isStatusChanged(item.uri);
                }
            });
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // On return from the write-settings screen, a pending sound action moves on to the storage
        // permission step if writing is now allowed; otherwise the pending state is cleared.
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops the blinker and leaves the time visible, but only once the time view has been looked
     * up.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
