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
import android.content.res.Resources;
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

import syvito.somaligabay.Playlist.RepeatMode;
import syvito.somaligabay.Playlist.ShuffleMode;

// Audio player screen that lists the tracks of one playlist
public class Audio48888 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Preference names
    private static final String AUDIO_PREFERENCES_NAME = "syvito.somaligabay.AudioActivity";
    /**
     * Keys in the AUDIO_PREFERENCES_NAME preferences; the repeat key holds a RepeatMode name
     * written by setRepeatMode and parsed back with RepeatMode.valueOf.
     */
    private static final String REPEAT_MODE_PREFERENCE_NAME = "REPEAT_MODE";
    /**
     * Holds the shuffle setting: setShuffleMode writes a ShuffleMode name under this key and
     * getSavedShuffleMode reads it.
     */
    private static final String PLAYLIST_MODE_PREFERENCE_NAME = "PLAYLIST_MODE";
    /**
     * File name passed to Audio48888_PlaylistManager for every load, save and expand request, and
     * to the load intent attached to download-and-play, so all of them work on one saved playlist
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio48888_playlist.json";
    /**
     * Cache file selected on the cache service when it connects; the second name is handed to
     * mergeAndDelete right after that selection.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_OLD_FILENAME = "Audio48888_cache.dat";
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each and onPrepareDialog
     * fills or starts it every time it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Request codes
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    /**
     * Request codes 1 to 3 name the sound type a permission request is for; they are kept in
     * pendingRequest, sent to requestPermissions, and mapped back to a RingtoneManager type in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request, so it must stay distinct from the permission codes above.
     */
    private static final int MY_PERMISSIONS_REQUEST_CHANGE_SYSTEM_SETTINGS = 50;
    // Instance state
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Background color from the toolbar swatch, also painted onto the music controls bar.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Bound player service; null until playerConnection connects and again after onDestroy, so
     * every use checks it first.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Cache service reached through cacheConnection; while it is null, cache actions fall back to
     * start intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states; cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState for its text views and scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track info dialog; written by showTrackInfo, saved and
     * restored across recreation, and rendered by onPrepareDialog, where an empty field hides its
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up; saved as a parcelable so
     * onPrepareDialog still finds it when the managed dialog is shown again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup; cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URI whose info lookup last failed with code -1 or -3; isNewHtml compares against it
     * so that stream is not queried again. Volatile, so a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio48888_PlaylistManager rather than straight from
     * resources; it decides the refresh menu item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service exist; checked by
     * updateAdapter and by the service connection.
     */
    private boolean autoPlay;
    /**
     * Set just before state is retained for a configuration change, cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Track list; its adapter is a PlaylistAdapter over the current playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry kept from the options menu so its action view can be expanded and collapsed;
     * null when the menu has no refresh item or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation request made before refreshItem existed; onCreateOptionsMenu
     * starts the animation when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; saved with the instance state so the dialog's
     * texts survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; after a connect or reload it may be the very object the service
     * holds.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * Cached widgets; seekBar and titleView are nulled in onStop so they are looked up again, and
     * a null seekBar also ends the progress loop at its next run.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppInfo.getAppId; used to look up the app name for share
     * text.
     */
    int themeId = -1;
    /**
     * Request code and playlist index of a sound action waiting for permission; -1 in both means
     * none. The permission callbacks read them because the system callbacks carry only the request
     * code.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the text of the toast already on screen.
     */
    private Toast toast = null;
    /**
     * Tints for controls: primaryColor for play, pause, prev, next, title and times; dimColor for
     * inactive shuffle and repeat indicators. applyColors replaces both from the toolbar theme or
     * swatch.
     */
    private int primaryColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound is set on connect; bindingPending blocks a second bindService while a bind is
     * in flight. Both are cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Flags gating the context menu entries for ringtone, notification, alarm and share;
     * shareMenuEnabled controls the share action in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Current phase of the elapsed-time blink, flipped on each blinker run.
     */
    private boolean blinkState = false;
    /**
     * Handler on the thread that constructs the activity, used to post dialog work from metadata
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, -1 for none. It is read
     * only on a fresh create and reset to -1 once used, so it plays only once.
     */
    private int autoPlayTrack = -1;
    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect, takes the service from the binder, refreshes the seek bar, restarts the
        // pause blink, reconciles playlists, runs any pending auto-play and finally redraws the
        // shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef is read with get(), so service may still come back null; the checks below
            // cover that case.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track on this playlist makes the elapsed time blink, the same as the Paused
            // branch of AudioServiceReceiver.
            if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // A service with no tracks takes this playlist; a service already holding the same
                // playlist keeps its own instance, which the activity and adapter adopt so index
                // changes made by either side are seen by both. A different playlist in the
                // service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    service.startPosition = 0;
                    service.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent takes priority over autoPlay; both are
                // cleared after firing so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            updatePlayIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; service keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected before the old cache file is handed to mergeAndDelete, so
            // that call runs with AUDIO_CACHE_FILENAME already selected.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDelete(AUDIO_CACHE_OLD_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the metadata loader.
            cacheBound = false;
            metadataLoader = null;
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered by the shared static checker with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources rs = getResources();
        // Parent activity class names come from the activity_000_classes string array.
        return rs.getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio48888_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: broadcast manager and toolbar title, music controls and their listeners,
        // the list, then saved state, launch extras and the playlist source, and finally volume
        // stream, content ad, rotation and colors.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Set the toolbar title
        int titleId = R.string.Audio48888_activity_title;
        setToolbarTitle(titleId);
        // Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of one set on
            // the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Set up the Play and Pause buttons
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
        // Set up the prev and next buttons
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // Set up the shuffle button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // Set up the repeat button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes don't alter the list's own size, so RecyclerView can skip a full relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }
        // resuming becomes true when the activity is recreated while the track info dialog was
        // open or a lookup was pending.
        boolean resuming = false;
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resuming = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes back into the title view before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh create, so recreation after rotation does not
        // auto-play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = false;
        // If the manager is already loading or expanding, a request is in flight and its result
        // arrives through PlaylistManagerReceiver, so none is started here; only an expansion
        // shows the refresh animation.
        if (Audio48888_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh create the expandable flag and refresh action must still be set,
                // since no saved state carries them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio48888_track_types,
                        R.array.Audio48888_track_files);
                needRefreshAction = playlistExpandable;
                // Playlist will be delivered via a broadcast which will be received by PlaylistManagerReceiver
            }
            if (Audio48888_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48888_track_types,
                    R.array.Audio48888_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge goes to the manager as MAX_AGE_MILLISECS: a fresh start gives
                // 24*60*60*1000 = 86,400,000 ms, while recreation with the track info dialog open
                // or pending gives 0.
                boolean excludeCache = !resuming && !showingTrackInfo;
                long maxAge = excludeCache ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved shuffle and repeat modes and the class name as its id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio48888/playlist_25";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Audio48888_track_files, R.array.Audio48888_track_titles,
                        R.array.Audio48888_track_descriptions, R.array.Audio48888_track_types);
                withResources.loadMode = Playlist.LoadMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                updateAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Save screen rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // rotation stays -1 when no default display is returned.
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets primaryColor and dimColor, then tints every control. Given -1, the primary color comes
     * from the toolbar theme and keeps its previous value when no toolbar theme is set; any other
     * value is used as given. dimColor starts as the primary color and becomes the theme's
     * secondary color when a toolbar theme exists.
     */
    private void applyColors(int swatchDarkColor) {
        if (swatchDarkColor == -1) {
            // Use the contrast color of the toolbar theme, if there is one
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            int theme = themeResId;
            if (themeResId != 0) { // An actual theme has been specified
                Context stdResId = ThemeUtils.getThemedContext(this, theme);
                primaryColor = ThemeUtils.getPrimaryColor(stdResId);
            }
        } else {
            primaryColor = swatchDarkColor;
        }
        dimColor = primaryColor;
        int themeAttrValue = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrValue != 0) {
            Context stdResId = ThemeUtils.getThemedContext(this, themeAttrValue);
            // Shuffle and repeat indicators use a dimmed version of the primary color
            dimColor = ThemeUtils.getSecondaryColor(stdResId, primaryColor);
        }
        // Local views shadow the button fields here, so this pass only tints and leaves the cached
        // fields untouched.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingView = (TextView) findViewById(R.id.track_title);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(primaryColor);
        }
        TextView elapsedTimeView = (TextView) findViewById(R.id.time_current);
        if (elapsedTimeView != null) {
            elapsedTimeView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dimmed; updateShuffleIndicator and updateRepeatIndicator switch
        // them to primaryColor when active.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A -1 background leaves the controls bar color unchanged; the foreground swatch becomes
        // the new primary color unless it is also -1, in which case applyColors falls back to the
        // theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service and registers the three local receivers; each step is guarded so a
     * repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending stays true until onStop, blocking another bind while a connection is in
        // flight or established.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it isn't running.
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track changes and errors, all
        // handled by AudioServiceReceiver.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        // Results reported by SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Outcomes of load, save and expand requests sent to the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls right away; before the service connects they show the empty state
        // until onServiceConnected refreshes them again.
        updateSeekBar();
    }

    /**
     * After returning from stopped, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED starts another expansion, SAVED reloads the saved file with a maxAge of
     * 86,400,000 ms, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio48888_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                boolean loadCache = true;
                long maxAge = loadCache ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAge);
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
     * Saves the list position and current track every time the screen goes to the background;
     * restoreListScroll reads the position back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so no
        // second request is queued over one in progress.
        if (playlistExpandable  && !Audio48888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both binding flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping titleView forces the next title update to look the view up again and makes
        // updateSeekBar rewrite the title from the service; a null seekBar stops the
        // progressUpdater loop at its next run.
        titleView = null;
        seekBar = null;
        stopBlink();
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata lookup so its callback does not open dialogs for a destroyed
     * activity, then drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The pending item is stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)  {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it under
     * PLAYLIST_FILENAME. The manager gets a playlist carrying only folder, modes and id through
     * setCurrentPlaylist, with the resource ids in the intent; the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expanderIntent = new Intent("syvito.somaligabay.Audio48888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio48888_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio48888/playlist_25";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio48888_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48888_track_files);
        expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48888_track_titles);
        expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48888_track_descriptions);
        expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48888_track_types);
        expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With SAVE_AFTER_EXPANDING set the manager is asked to save the expanded list itself; the
        // PLAYLIST_EXPANDED branch of the receiver sends no save request.
        expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
        startService(expanderIntent);
        // Shows the refresh animation now, or at the next menu build if the menu is not ready.
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on first use and otherwise points the existing one at the current
     * playlist, restores the scroll position, and then handles a pending auto-play once playlist
     * and service both exist.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48888));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist == null) {
            return;
        }
        if (service == null) {
            return;
        }
        // Auto-play only takes over a stopped service, or a paused one holding another playlist; a
        // service paused on this playlist keeps its track. Example: paused on the same playlist
        // with autoPlayTrack 2, nothing plays and autoPlayTrack is still reset to -1.
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlay) {
            boolean isSame = playlist.isSamePlaylist(service.getPlaylist());
            if (service.isStopped() || (service.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            // With nothing pending, autoPlay is left as it is.
            return;
        }
        autoPlay = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio48888");
    }

    /**
     * Marks the position as current in the local playlist, then asks the service to play it. The
     * index is set before the checks, so it changes even when no item or service is available. The
     * service gets this playlist with start position 0 and auto-resume off, so the chosen track
     * starts from the beginning.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (service == null) {
            return;
        }
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setAutoResume(false);
        // The play action comes from the service itself, and the target track travels as
        // TRACK_INDEX.
        Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
        intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing titleView makes the next updateSeekBar pull the new now-playing text.
        titleView = null;
        // If the binding was lost, the same play intent binds again; otherwise the controls are
        // refreshed now.
        if (!serviceBound) {
            bindingPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * the mode with commit, which writes synchronously. A null or empty toastMessage shows
     * nothing; menu selections pass null.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = (repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling when
     * switching to SHUFFLE. The service list is reshuffled only when its order differs from the
     * local one or there is no local one, so when both are the same object, already shuffled
     * above, it is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = (shuffleMode);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE_NAME, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Resolution order: saved preference, then the playlist, then the service, then OFF.
     * getSavedRepeatMode already defaults to OFF when nothing is stored, so the later steps are
     * reached only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return prefs != null ? RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFERENCE_NAME, RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        // Likewise throws IllegalArgumentException for a stored name that is not a ShuffleMode.
        return prefs != null ? ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREFERENCE_NAME, ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // getPreferences uses the activity's own private file, separate from the audio
        // preferences; position 0 is used when nothing is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved; NO_POSITION, returned when no row is fully shown,
        // becomes 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // Player state and current track are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share becomes an always-visible action when shareMenuEnabled is set and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and its reference is
     * stored so an animation requested earlier can start here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu opens, so changes made with the buttons show up.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = subMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem itemToCheck = subMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validMenuItem marks items handled here; unhandled ones go to super.
        boolean validMenuItem = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    validMenuItem = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    validMenuItem = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    validMenuItem = true;
                }
                break;
            // Shuffle entries apply the mode but leave validMenuItem false, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text: the service's now-playing text unless it is the no_track
                // placeholder, plus the current item's URI if shareable; otherwise the text for
                // the local current item; and when still empty, the app name wrapped in
                // listening_to. Example: title "Song" with a shareable URI gives
                // listening_to("Song"), a space, then the URI.
                String shareText = "";
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = service.getCurrentItem();

                    if (serviceItem != null) {
                        if (serviceItem.hasShareableUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + serviceItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                validMenuItem = true;
                break;
            // Saves the list position before expansion replaces the playlist, so the list can
            // return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio48888");
                validMenuItem = true;
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                validMenuItem = true;
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                validMenuItem = true;
                break;
        }
        // If we did something then we've dealt with it, otherwise pass it up the chain.
        return validMenuItem || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches to the local one;
     * most UI updates driven by the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null) && (playlist != null) && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * The group id of each entry encodes the action and the item id the playlist position;
     * onContextItemSelected decodes both. An invalid position gives no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6, track info, is offered only when an item exists at the position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, as setAsSound does.
        if (ringtoneEnabled && hasCellular()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set in onCreateContextMenu; -1 carries no position
        // and goes to super.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 need write-settings access first: with it the flow moves straight to
            // the storage permission; without it the user is sent to the system settings screen
            // and onActivityResult resumes the flow.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MY_PERMISSIONS_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettings(MY_PERMISSIONS_REQUEST_ALARM, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Builds share text for the chosen item, falling back to the app name when
                    // empty; a missing item or playlist shows a toast instead.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = getShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // actual lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download then play: the play intent, wrapped in a PendingIntent, is given to the
            // cache service to fire after the download, and carries a second PendingIntent that
            // reloads the saved playlist. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    if (!item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    // Each PendingIntent gets its own code from RequestCodes.next(), so the two
                    // are not matched with each other or with earlier ones.
                    int cacheRequestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio48888_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                    }
                    // Add Intent to load the playlist on completion
                    Intent loadIntent = Audio48888_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                    PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // When the cache service isn't bound, the same request goes out as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.downloadFile(item.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio48888");
                    } else {
                        String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only; sent as an intent, it carries AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    if (!item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.download(item.uri);
                    } else {
                        Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    cacheService.cancelDownload(item.uri);
                }
                break;
            // Groups 14 and 15 both start playback of the item.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48888");
                break;
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48888");
                break;
            case 16:
                // Pause and stop act only on the service's current track of this same playlist,
                // with start position reset and auto-resume off.
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.startPosition = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            case 17:
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    service.startPosition = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            // Resets saved progress to 0: the current track on this playlist is also sought to 0,
            // any other track only has its cache progress cleared, and the list is redrawn only if
            // something was reset.
            case 18:
                if (service != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        service.startPosition = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Stores the request and index first, because the rationale dialog and the permission callback
     * read them later. If storage writing is granted, the sound is set at once and the pending
     * pair cleared; otherwise the permission is requested, after a yes/no explanation when the
     * system asks for one. Example: ringtone on item 3 with permission already granted calls
     * setAsSound(3, TYPE_RINGTONE).
     */
    private void requestStoragePermission(int request, int index) {
        pendingRequest = request;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again after the user answers
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Yes
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequest rather than the argument, since the
                                        // answer arrives later.
                                        ActivityCompat.requestPermissions(Audio48888.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    // No
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No, or any other button, abandons the pending request.
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                }
                            }
                        },
                        // USER CANCELLED
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission has already been granted
            switch (request) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling by
     * back or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage request: when the first result is granted, the sound type matching the
     * request code is set on pendingIndex. The pending pair is cleared afterwards for every
     * request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the pending request, then asks whether to open the system screen for changing system
     * settings for this package; the answer comes back to onActivityResult under
     * MY_PERMISSIONS_REQUEST_CHANGE_SYSTEM_SETTINGS.
     */
    private void requestWriteSettings(int request, int index) {
        pendingRequest = request;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:syvito.somaligabay"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_CHANGE_SYSTEM_SETTINGS);
                                break;
                            // No
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                        }
                    }
                },
                // USER CANCELLED
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called when a metadata lookup finishes: clears the running task and pending item, then on
     * the handler's thread removes the progress dialog, fills the track info fields and opens the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 // ShoutcastInfo.empty() is compared by reference, so only that
                                 // shared empty instance counts as no data.
                                 if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 } else {
                                     String NL = System.getProperty("line.separator");
                                     if (shoutcastInfo.getSongTitle().length() > 0) {
                                         // The stream's song title goes below the item title after
                                         // a blank line; item "Radio" and song "Tune" give Radio,
                                         // an empty line, then Tune.
                                         trackInfoTitle = item.title + NL + NL +shoutcastInfo.getSongTitle();
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     // Five lines: online or offline from status, current and
                                     // unique listeners, peak, maximum, and bitrate.
                                     trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                             getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + NL +
                                             getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + NL +
                                             getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + NL +
                                             getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                                 }
                                 // Artist, album and year are blanked, so onPrepareDialog hides
                                 // those sections; only title, stream info and description can
                                 // show.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 // A freshly opened dialog starts scrolled to the top.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }

    private boolean isNewHtml(String htmlToTest) {
        return htmlToTest != null && !htmlToTest.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Indeterminate progress shown while a lookup runs; cancelling it cancels the task and
            // removes the dialog so the next showDialog builds it afresh.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so saved state
                                // no longer reports the dialog as open and onPrepareDialog stops
                                // filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For track info it fills the sections from the
     * stored fields; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text show together when the field has text, and
                // all hide otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the restored text is laid out; it
                        // happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams query the stream's status page unless it failed before, local assets
            // read their own file, and everything else goes to RemoteInfoTask. With no pending
            // item the dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // An HTTP Stream
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the request and shows the dialog
                    // with empty stream data.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                // Any non-empty result clears the failure marker.
                                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Failure codes -1 and -3 record the URI so later requests for it
                                // are skipped.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        // Track info for files and assets is handed to
                        // Audio48888_TrackInfoListener together with the item.
                        new Audio48888_TrackInfoListener(Audio48888.this, item).onTrackInfo(trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined to the item URI; folder
                        // Audio48888/playlist_25 and URI a.mp3 give Audio48888/playlist_25/a.mp3,
                        // while an empty or missing folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset can't be opened, the lookup state is cleared and the dialog
                        // removal is posted to run after the current preparation.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, for example restored state without one, the progress dialog
            // is taken down.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Back from the system settings screen: with write access now granted and a request pending,
     * the flow continues to the storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CHANGE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones, each failure with its own toast. On success SetRingtoneService
     * gets the item, playlist folder and sound type, and reports back by broadcast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                            String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a RingtoneManager type for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name  = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * True only when the state is exactly MEDIA_MOUNTED, so read-only media counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Builds the text wrapped in listening_to: the title with artist, album and year in
     * parentheses, present parts joined by commas, plus the shareable URI. Example: title Song,
     * artist A, no album, year 2001 gives Song (A, 2001). Without a title the URI alone is used,
     * and a null item gives listening_to with empty text.
     */
    private String getShareText(AudioItem item) {
        String context = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasYearInfo = year != null && year.length() > 0;
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    title += " (";
                    if (hasArtistInfo) {
                        title = title + artist;
                        if (hasAlbumInfo) {
                            title += ", " + album;
                        }
                        if (hasYearInfo) {
                            title += ", " + year;
                        }
                    } else if (hasAlbumInfo) {
                        title += album;
                        if (hasYearInfo) {
                            title += ", " + year;
                        }
                    } else if (hasYearInfo) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                context = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    context = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, context);
    }

    // Service-based player functions

    @Override
    public void onClick(View v) {
        // Play starts the local current track, or 0 without a playlist, through the service; pause
        // and stop send service actions. Prev and next go through the service when it plays this
        // playlist, and otherwise only move the local cursor and redraw the list.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                Intent startIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48888");
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(service.getNextAction(), null, this, service.getClass()));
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
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new state.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(ShuffleMode.SHUFFLE, toastMessage);
            } else {
                String toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(ShuffleMode.SEQUENTIAL, toastMessage);
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    String toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
                    break;
                case ONE_TRACK:
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
                    break;
                case ALL_TRACKS:
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, toastMessage);
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view is the animation; before the menu exists the
     * request is recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and drops any pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;

    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. Without a connected
     * service playing this playlist, every control goes to the empty state and the list is
     * redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (service == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (service.hasTrack()) {
            // The bar's range is the track duration, so progress values are positions in the same
            // units as getCurrentPosition.
            seekBar.setMax(service.getDuration());
            // The title is refreshed when the view was reset, no text is stored, or the
            // placeholder is showing.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(service.getNowPlayingText());
            }
            int currentPosition = service.getCurrentPosition();
            // -1 from the service means no position or duration is known yet, shown as 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = service.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // Starts the once-per-second progress loop only while playing.
            if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service still plays this playlist; the
                // time label follows the thumb either way.
                if (fromUser && service != null) {
                    if (isPlayingThisPlaylist()) {
                        service.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayButtons(service.isPlaying());
    }

    /**
     * Asks the manager to load the saved playlist file with maxAge as MAX_AGE_MILLISECS. The
     * result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loader = new Intent("syvito.somaligabay.Audio48888.PlaylistManager.action.LOAD", null, this,
                Audio48888_PlaylistManager.class);
        loader.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loader.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loader);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("syvito.somaligabay.Audio48888.PlaylistManager.action.SAVE", null, this,
                Audio48888_PlaylistManager.class);
        saveIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is handed over through the manager's static slot before the intent starts,
        // since the intent carries only the file name.
        Audio48888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and the
        // service holds this playlist.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and any other mode show the shuffle icon dimmed; SHUFFLE keeps the current icon
     * and tints it with the primary color.
     */
    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (playlistMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
     * icon, both of these in primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created once and only its text is replaced
     * afterwards.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Views are looked up on first use and cached; a missing view is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText mirrors the shown title; it is saved with the instance state and compared against
     * the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops only when the time view exists, and leaves it visible so it doesn't stay hidden
     * mid-blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service with no playlist simply receives newPlaylist. If its playlist differs from the
        // playlist field, which the receiver has already set to newPlaylist, and isn't the same
        // playlist, the service is left untouched. Otherwise its current track is found in
        // newPlaylist: its own index if still pointing at the service's item, else the item's
        // position, else its URI's. Example: the playing item moved from 2 to 4 after a reload, so
        // the current index becomes 4.
        if (service != null && newPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Each run flips the elapsed-time label between visible and invisible; it is started while
     * paused, and stopBlink leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the bar and elapsed time from the service and reposts itself after 1000 ms while
     * playing; the loop ends once the service or seek bar is gone or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (service ==null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = service.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Check if we need to continue. The player might have been
            // paused in the meantime.
            if (service.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title with the pause button and a zeroed bar;
                    // Stopped resets the bar and blanks the title unless it is the placeholder;
                    // Playing rebuilds the seek bar and restarts its loop; Paused starts the
                    // blink.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the list so rows reflect the playing item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; new text arriving while the service
                // is stopped blanks the title unless the placeholder is showing.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (service != null && service.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next title update.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles manager results. Loaded and expanded lists replace the playlist but keep the current
     * shuffle and repeat modes, are synced to the service and shown; only the loaded branch also
     * saves and refreshes the seek bar and blink. A missing file triggers an expansion, and only
     * an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since afterwards isSamePlaylist would compare
                // against the new playlist. A service with no playlist counts as the same.
                boolean samePlaylist = service != null &&
                        (service.getPlaylist() == null ||
                        service.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the playlist is replaced, since getRepeatMode and
                // getShuffleMode fall back to the playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through its static slot; null leaves the current
                // playlist in place.
                Playlist newPlaylist = Audio48888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updatePlayIndicators();
                    savePlaylist();
                    // Uses the samePlaylist result taken before replacement; it is true only when
                    // a service exists.
                    if (samePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    updateSeekBar();
                    if (service != null && isPlayingThisPlaylist() && service.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Taken before the replacement, as in the loaded branch.
                boolean samePlaylist = service != null &&
                        (service.getPlaylist() == null ||
                        service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio48888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updatePlayIndicators();
                    if (samePlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // Runs even when no list was delivered, so the animation always ends after an
                // expansion result.
                stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio48888.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if STATUS is not a PlaylistStatus name; loading and saving errors
                // take no action here.
                String statusName = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads and updates the activity's fields from a background thread through AsyncTask;
         * doInBackground returns whether any cache entry changed.
         */
        Audio48888 activity = Audio48888.this;

        /**
         * Redraws the list on the main thread only when entries changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean)result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Needs both a playlist and the cache service. With the player service, each item's entry
         * is reconciled with the file on disk and the network, and the current track's entry gets
         * PLAYING, STREAMING or PAUSED; without it, only the retain and downloaded states are
         * reconciled. Cancellation is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isAvailable();
                if (activity.service != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    // On another playlist, AudioItem.empty() is used as the current item, so
                    // isSameTrack matches no row.
                    AudioItem currentItem = samePlaylist ? activity.service.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Retained entries lose retain when caching is off or the file is
                                // gone; downloaded unretained ones become retained if the file
                                // exists, otherwise they reset to NONE.
                                if (cacheItem.retain) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setRetain(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setRetain(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                // status is taken from the entry fetched before the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download when the network is available, unless live
                                // or not downloadable; PLAYING or STREAMING entries that aren't
                                // the current track become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSameTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the item is
                            // skipped without setting the change flag.
                            if (samePlaylist && isSameTrack) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.service.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the retain and downloaded states are
                    // reconciled, by the same rules.
                    int size = activity.playlist.size();
                    itemsChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.retain) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetain(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setRetain(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
