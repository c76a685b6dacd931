/*
 * Shows one audio playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The activity keeps its own
 * Playlist and treats itself as in control only while the service holds the same playlist
 * (isQueueActive); local broadcasts from the service update the seek bar, title and buttons only
 * in that case. A separate playlist manager service loads, expands and saves the list, and
 * PlaylistManagerReceiver swaps each result in and hands it to the service. onStart binds the
 * service and registers three local receivers, and onStop undoes both and saves an expandable
 * playlist. Context menu items set a track as ringtone, notification or alarm sound through a
 * write-settings and then a storage-permission step, and open a track-info dialog that is filled
 * by background info tasks.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so onClick, onItemClick and onCreateContextMenu
 * below handle every input from those views.
 */
@SuppressWarnings("deprecation")
public class Audio59104 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers; onCreate must run first or those calls would hit a null manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a swatch color other than -1, and used as the
     * background of the music controls bar.
     */
    private int toolbarSwatchColor;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names stored in the activity_000_classes array resource for the base
        // activity to use.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate, so analytics and the visible
        // title stay in step.
        return getString(R.string.Audio59104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // All later findViewById calls (music controls stub, recycler, seek bar, buttons, ad
        // layout) look for ids inside this audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, which registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // setup the toolbar options
        setToolbarTitle(R.string.Audio59104_activity_title);
        // inflate the music controller control
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once with the music_controls layout; View.NO_ID keeps the inflated
        // root's own id instead of renaming it. If inflation yields nothing the stub is hidden so
        // it takes no space.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // assign play button listener
        if (playButton == null) {
            // The play and pause buttons are cached in fields because setPlayPauseVisibility
            // toggles them on every state change; it repeats this lazy lookup when the field is
            // still null.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control routes to onClick, which tells the buttons apart by view id.
            playButton.setOnClickListener(this);
        }
        // assign pause button listener
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // assign prev button listener
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // assign next button listener
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // assign shuffle indicator listener
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        // assign repeat indicator listener
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // initialize the track list display, which is a recycler view backed by a linear layout manager
        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // Setting fixed size to true for performance improvement
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and set its first visible position.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the field as not yet set; the value from AppInfo.getAppId is later passed to
        // AppInfo.getAppName when building share text.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        // initialize to the default values
        boolean showingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the keys must match on both sides. The local
        // showingTrackInfo also becomes true when an info request was pending, which the playlist
        // load below uses to pick a max age of 0.
        if (savedInstanceState != null) {
            // restore the field values when recreating the activity
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The bundle key "LastBad7Html" carries lastErrorText, which isStatusChanged compares
            // against a stream's uri before starting another stream info request.
            lastErrorText = savedInstanceState.getString("LastBad7Html", null);
            // A track whose info was being fetched when the activity was torn down; when the
            // progress dialog is recreated, onPrepareDialog sees this item and starts the lookup
            // again.
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle", null);
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum", null);
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist", null);
            trackInfoYear = savedInstanceState.getString("TrackInfoYear", null);
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast", null);
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription", null);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText", null);
            // Pushing the restored status text into the title at once keeps the previous text
            // visible until the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores a spinner request made before the options menu existed; onCreateOptionsMenu
            // starts the spinner when it sees this flag.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if any initialization requests were passed in by the intent that launched this activity
        Intent intent = getIntent();
        // Extras are read only on a fresh launch; a recreated activity has a saved bundle, so it
        // does not play the AutoPlayTrack index a second time. -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here; onServiceConnected and refreshPlaylistView play track 0 only while this flag
        // is true.
        loadPlaylistOnResume = false;
        // While the playlist manager is busy loading or expanding, a second request is not
        // started; its result reaches PlaylistManagerReceiver instead.
        if (!Audio59104_PlaylistManager.isLoadingOrExpanding(this)) {
            // get the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59104_track_types, R.array.Audio59104_track_files);
            if (playlistExpandable) {
                // the playlist is expandable, so we need to show the refresh action
                needRefreshAction = true;
                // normally only a saved playlist that is less than a day old is used, but if the track info
                // is being shown we just load-up the saved version
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // Either flag is enough: the field holds the restored dialog state, and the local
                // is also true when an info request was pending.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                // load the saved playlist
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // there is only one version of this playlist, no need to load it from a saved file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same folder string is used in startPlaylistExpand; it becomes
                // playlist.folder, which is prefixed to asset paths for track info and passed to
                // SetRingtoneService.
                expander.folder = "Audio59104/playlist_29";
                // The fixed list is built straight from the files, titles, descriptions and types
                // arrays, so no manager service round trip is needed.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio59104_track_files,
                    R.array.Audio59104_track_titles, R.array.Audio59104_track_descriptions, R.array.Audio59104_track_types);
                // Shuffle and repeat come from the stored preferences, and the id is the
                // activity's class name, as in startPlaylistExpand, so both ways of building the
                // list produce the same id.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                // refreshPlaylistView creates the adapter on first use and applies any pending
                // autoplay once the service is bound.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only on a fresh start, because a recreated activity already restored
            // needRefreshAction and playlistExpandable from its bundle.
            if (savedInstanceState == null) {
                // the playlist manager is busy; show the refresh action if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59104_track_types, R.array.Audio59104_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while expanding; a plain load from the saved file shows no
            // spinner.
            if (Audio59104_PlaylistManager.isExpanding(this)) {
                // remote playlist is being loaded, show the refresh action view
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad(s) asynchronously
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to read the primary color from the toolbar theme attribute
        // rather than use a passed color.
        applyThemeColors(-1);
    }

    // fields related to music playback
    private AudioService audioService;
    /**
     * A receiver field is non-null exactly while it is registered: onStart creates and registers
     * it only when null, and onStop unregisters and nulls it, so repeated onStart calls never
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // fields related to showing track info
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by the track-info dialog. They are written on the
     * UI thread by showTrackInfo and the info callbacks, read by onPrepareDialog and carried
     * across recreation in the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending; cleared when a result arrives, when the
     * progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so the progress dialog's cancel listener and onDestroy can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written from the info task's error callback is seen by the thread that
     * later reads it in isStatusChanged.
     */
    volatile String lastErrorText;

    // fields related to playlist management
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * each path that acts on it sets it back to false.
     */
    private boolean loadPlaylistOnResume;
    /**
     * Set while the activity hands over a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean retainingConfig;

    // fields related to displaying / ordering the list of tracks
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and null when the refresh item was removed;
     * startRefreshSpinner falls back to setting startProgressWhenReady in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu item existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It can be swapped for the service's instance when both describe
     * the same playlist, or replaced by a list the playlist manager delivers.
     */
    private Playlist playlist;

    /**
     * Set when cacheConnection connects; context menu download and delete actions use it directly
     * when present and fall back to starting AudioCacheService with an intent when null.
     */
    private AudioCacheService audioCacheService;
    private MetadataLoader playbackHelper;
    /**
     * Looked up again in updatePlaybackUi and the Stopped handler, and nulled in onStop so a
     * stopped activity does not keep the view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and after playTrack, so the next setTrackTitle looks the view up again;
     * updatePlaybackUi also treats a null titleView as a reason to refresh the title from the
     * service.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo.getAppId.
     */
    int themeColor = -1;

    /**
     * The pair -1 / -1 means no system-sound request is in progress. The two fields keep the
     * request code (1 ringtone, 2 notification, 3 alarm) and the playlist index across the system
     * permission dialog or the write-settings screen, and are cleared once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default colors used until applyThemeColors assigns the theme's primary and secondary colors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * bindRequested stops onStart from calling bindService again while an earlier bind is still
     * waiting to connect.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // for handling context menu clicks
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether the options menu shows the share item as an always-visible action or removes
     * it.
     */
    private boolean shareMenuEnabled = false;

    // used to post the track info dialogs to the UI thread
    private final Handler handler = new Handler();
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be cleared or refreshed.
     */
    private String statusText;

    // display rotation at the time the activity was created
    private int initialRotation = -1;

    // if >= 0, the index of a track in the playlist that should be played once the playlist is available
    private int autoPlayIndex = -1;

    /**
     * Handles the service's state, position, now-playing text and error broadcasts, and updates
     * the player controls only while the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action names checked below must match the filter built in onStart; any other
            // action falls through with no effect.
            String action = intent.getAction();
            // only respond to broadcasts if this activity is in control of the audio service
            if (!isQueueActive()) {
                // this activity is not in control of the audio service
                return;
            }
            // The state extra is the name of an AudioService.PlaybackState constant; Enum.valueOf
            // throws IllegalArgumentException for an unknown name and NullPointerException when
            // the extra is missing.
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                int playerTypeNum = intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing resets the seek bar and time to 0:00, shows the pause button and
                    // shows the title the service reports for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        // resetTitleBlinker stops any blinking left over from a pause and makes
                        // the time view visible again.
                        resetTitleBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    break;

                    // The seek bar field may have been nulled in onStop, so it is looked up again
                    // before resetting to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        resetTitleBlinker();
                        // The title is cleared on stop unless it already shows the no_track text,
                        // so that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear the status text
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi sets the seek bar maximum from the duration and starts the
                    // one-second seekBarUpdater loop because the service now reports playing.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        resetTitleBlinker();
                        break;

                    // A pause leaves the time frozen and starts the blinker, which makes the time
                    // view flash to mark the paused state.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so its rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // seek position has changed
                if (seekBar != null) {
                    // The position extra is in the same unit as the seek bar maximum, which
                    // updatePlaybackUi sets from audioService.getDuration; a missing extra reads
                    // as 0.
                    int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text has changed
                String nowPlayingText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // replaced by an empty title when the service is stopped and the title does not
                // already show no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // nowPlayingText is not empty
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // audio is currently stopped, clear the text
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                && "syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // the service has reported an error
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; an error broadcast without
                // text leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the AudioService instance when binding completes and reconciles the service's
     * playlist with this activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; serviceRef.get() can return null,
            // which is why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio59104.this.serviceBound = true;

            // Refreshes the controls first, using whatever playlist the service already holds,
            // before any handover below.
            updatePlaybackUi();

            if (audioService != null) {
                // A service that is paused on this activity's playlist makes the time view blink
                // again, as the Paused broadcast would have done.
                if (isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts the local list with startPosition 0 and auto-resume off,
                // so it does not start playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service doesn't have a playlist yet, set it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both lists describe the same playlist, the service's instance replaces
                    // the local one, so track index and state are shared with the service instead
                    // of held in two copies.
                    boolean sameAsLocalPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (sameAsLocalPlaylist) {
                        // the service has a playlist that is the same as the one we have, use it
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // initialize the view
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent takes precedence over the
                // play-first-track request; each request is cleared once acted on, so it runs
                // once.
                if (autoPlayIndex >= 0) {
                    // play the track that was requested by the launching intent
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    loadPlaylistOnResume = false;
                }
                else if (loadPlaylistOnResume) {
                    // start playing the first track in the playlist
                    playTrack(0);
                    loadPlaylistOnResume = false;
                }
            }
            // The indicators reflect the stored preferences, which getShuffleMode and
            // getRepeatMode read before looking at any playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept, and onStop skips
            // unbindService while the flag is false.
            Audio59104.this.serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service when bound and points it at the cache database files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // select a database file to use
            audioCacheService.selectFile("audio_cache.dat");
            // check if there is a stored cache file with a matching title
            audioCacheService.mergeAndDelete("Audio59104_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The helper is dropped together with the cache connection.
            playbackHelper = null;
        }
    };

    /**
     * Each run of the blinker toggles the current-time view. titleBlinkOn starts false, so the
     * first run hides the view and sets the flag to true, and the second run shows it again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue and re-posts itself every 1000 ms only while the
     * service reports playing, so the loop ends on its own after a pause or stop. A position of -1
     * shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Passing -1 reads the primary color from the toolbar theme; any other value is used as given.
     * The secondary color starts equal to the primary and is replaced by the theme-derived one
     * when the toolbar theme attribute resolves (a resolved id of 0 means it did not).
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrResId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrResId), this.primaryColor);
        }

        // Play, pause, previous, next, title and both time texts take the primary color, while the
        // shuffle and repeat indicators take the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active indicator to the primary color.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDarkColor, int primaryColor) {
        // set the colors of various elements
        LinearLayout musicControls;
        // A swatch of -1 means no color was extracted, so the controls background is left
        // unchanged and only the colors of the controls are reapplied.
        if (swatchDarkColor != -1) {
            toolbarSwatchColor = swatchDarkColor;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    private static String getEventName() {
        // Builds "audio_event" by lower-casing "Audio" and appending "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread on each start, so a change made elsewhere takes
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind the service
        if (!serviceBound && !bindRequested) {
            // Binds this activity to the service.
            bindRequested = true;
            // The bind intent names the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not yet running, and the result arrives in audioConnection.
            Intent startIntent = new Intent("syvito.somaligabay.audio.action.START", null, Audio59104.this,
                AudioService.class);
            startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(startIntent, Audio59104.this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the five service broadcasts that AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // The filter covers the loaded, not loaded, saved, expanded and error results from the
            // playlist manager that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called here so the controls match the service state right away; until the bind
        // completes, audioService is whatever reference was kept from before.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reloaded on restart. An EXPANDED status starts a fresh
        // expansion, a SAVED status loads the file when it is younger than 86,400,000 ms (one
        // day), and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            // the playlist can be reloaded, so check if it has been done yet
            PlaylistStatus status = Audio59104_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // start the playlist manager again
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                // load the saved playlist if it is less than a day old
                startPlaylistLoad(86400000);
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
        // Saves the scroll position and the playlist's player state and current track each time
        // the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // now load the content ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when the manager is not already saving or expanding,
        // so two writes of the same file are not started together.
        if (playlistExpandable && !Audio59104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // stop caching tasks
        if (cacheSyncTask != null) {
            // Cancelling with true allows the background pass to be interrupted; the task's loop
            // also checks isCancelled on each track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only when bound, and bindRequested is reset so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(Audio59104.this.audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up afresh after a restart; the blinker and refresh
        // spinner are stopped so nothing keeps animating while stopped.
        titleView = null;
        seekBar = null;
        resetTitleBlinker();
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled before the activity goes away; the pending item and
        // service reference are dropped so later callbacks find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // info about the current track
        if (pendingTrackItem != null) {
            // Only a pending item is stored; when it is absent the key is missing and onCreate
            // reads null.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorText);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is shown and its scroll view exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void startPlaylistExpand() {
        // The manager expands the playlist from the same four array resources used in onCreate,
        // saves the result to Audio59104_playlist.json, and reports back with a PLAYLIST_EXPANDED
        // or ERROR broadcast.
        Intent intent = new Intent("syvito.somaligabay.Audio59104.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio59104_PlaylistManager.class);
        // An empty expander with the same folder, modes and id is published as the manager's
        // current playlist before the service starts, so the manager has a shell with the right
        // settings to fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio59104/playlist_29";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio59104_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59104_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59104_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59104_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59104_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59104_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // start expanding the playlist
        startService(intent);
        // remote playlist is being loaded, show the refresh action view
        startRefreshSpinner();
    }

    /**
     * Installs or updates the list adapter, restores the scroll position, and then plays a pending
     * autoplay or first-track request when the service can take it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // display the list, also updating the contents of any entry that's visible
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its three listeners and the
            // audio_list_row_audio59104 row layout; later calls only swap in the new playlist so
            // the view keeps its adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59104));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // get the old position of the list
        restoreListPosition();

        // A requested track is played only when the service is stopped, or paused on a different
        // playlist; a service that is playing, or paused on this playlist, is left alone. For
        // example, with the service paused on this same playlist and autoPlayIndex 3, nothing
        // plays and the index is cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                 if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    // play the track that was requested by the launching intent
                    playTrack(autoPlayIndex);
                }
                // The autoplay index is cleared whether or not it was played, so the request is
                // made only once.
                autoPlayIndex = -1;
            }
            else if (loadPlaylistOnResume) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With neither request pending there is nothing to clear, so the method returns
                // early.
                return;
            }
            // The first-track request is cleared after either branch has run.
            loadPlaylistOnResume = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        // play the selected track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        // Every play started from the list is logged as an Audio/Play event for this screen.
        Analytics.logEvent("Audio", "Play", "Audio59104");
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is set before the item lookup, so it changes even when
            // the adapter has no item at that position and the method returns.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter or a matching item nothing is played.
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem == null) {
            return;
        }

        if (audioService != null) {
            // The service is given the whole list; the chosen track travels in the TRACK_INDEX
            // extra. With no service reference, nothing is played.
            audioService.setPlaylist(playlist);
            // The service always receives the whole list with startPosition 0. The chosen track is
            // sent as TRACK_INDEX.
            audioService.startPosition = 0;
            // reset the autostart flag
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                // bind to the service so that its broadcasts are received
                bindRequested = true;
                // Binding here triggers onServiceConnected, which sets serviceBound and refreshes
                // the controls; when already bound the controls are refreshed directly.
                bindService(intent, Audio59104.this.audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // Shuffle and repeat are stored in this named private file, apart from the per-activity
        // preferences used for list position, so the modes can be read from this file by any code
        // that uses the same name.
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
     * it with a synchronous commit, and shows the toast text when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update the indicator
        updateRepeatIndicator(repeatMode);
        // store the current setting in shared preferences
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // play mode started / stopped, display an appropriate message
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's list, which can be a
     * different list, then updates the indicator and the stored preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // update the state of the service playlist, which may be different from the current playlist
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from the local one.
                // When both are the same instance it has already been shuffled above, so it is not
                // shuffled twice.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        // update the indicator
        updateShuffleIndicator(shuffleMode);
        // store the current shuffle setting in shared preferences so that it can be set next time an activity is started
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE by the constant's name, which readSavedShuffleMode
                // parses back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // play mode started / stopped, display an appropriate message
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. Because readSavedRepeatMode supplies OFF as the default, it
     * returns null only when getAppPrefs returns null, and only then are the playlist, the service
     * or plain OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // get the stored preference
        repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value with default SEQUENTIAL wins, and the
     * playlist, the service and plain SEQUENTIAL are used only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // get the stored preference
        shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sharedPreferences = getAppPrefs();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // constant name.
            playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file; a missing listIndex scrolls to position 0.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // saves the position of the list so that the view can be restored to it later,
    // along with the player state and current track of the playlist
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is completely visible the layout manager returns NO_POSITION (-1), which
            // is stored as 0 so restoreListPosition gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // store the view's information in the preferences
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name with the current index alongside
                        // it, but only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced onto the toolbar with a share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            // the "Share" item is displayed in the options
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // the "Share" item is not displayed in the options, so remove it from the menu
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when a refresh action is needed, and a
        // spinner requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // start the spinner if it was requested before the item was available
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu to the base activity's three-argument version, which
        // produces the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem radioItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // set the appropriate shuffle menu item as "selected"
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" radio item.
                radioItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        // set the appropriate repeat menu item as "selected"
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                // Starts as the off item, so a repeat mode not listed in the switch checks "off".
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                    break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                    break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                    break;
                }
                radioItem = subMenu.findItem(menuId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // The repeat items take effect only when a playlist exists; otherwise handled stays
            // false and the item goes to the base class.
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

            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // Shows the no_current_track message as a long toast and counts the item as
                // handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // save the position of the list
                saveListPosition();
                // user requested a remote refresh of the list
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio59104");

                handled = true;
                break;

            case R.id.share: {
                // build the text to share
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    // An empty title or the no_track placeholder is dropped so only real track
                    // text is shared.
                    if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.hasShareableUri()) {
                            // append the URL of the audio track
                            if (trackTitle.length() > 0) {
                                trackTitle = trackTitle + " ";
                            }
                            trackTitle = trackTitle + currentTrack.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    // no track text available, share the app name instead
                    trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                final Intent resultIntent = new Intent();
                resultIntent.setAction(Intent.ACTION_SEND);
                resultIntent.setType("text/plain");

                resultIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                // The ACTION_SEND text intent is started directly with startActivity.
                startActivity(resultIntent);
                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's stop action as a command; without a service reference
                    // the item is still counted as handled.
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isQueueActive() {
        // True only when the service exists, a local playlist exists, and the service holds the
        // same playlist. The receiver, the previous and next buttons, the seek bar and the play
        // and pause buttons all use this to decide whether the service reflects this screen.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuInfo) {
        String activityType = null;
        // The adapter passes the row's playlist index as an int; an invalid index or a missing
        // playlist shows no menu.
        int selectedIndex = menuInfo;
        if (playlist == null || !playlist.isValidIndex(selectedIndex)) {
            return;
        }
        AudioItem playlistItem = playlist.getItem(selectedIndex);
        if (playlistItem != null) {
            activityType = playlistItem.title;
            menu.setHeaderTitle(activityType);
            // The group id marks the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
            // share) and the item id carries the playlist index, which onContextItemSelected reads
            // back.
            menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item also needs telephony, so devices whose phone type is NONE do not offer
        // it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu. The item id is the playlist index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so it is handed to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Setting a system sound takes two permissions in order: write settings first,
                // then storage. The group id is reused as the request code, so 1, 2 and 3 later
                // map to ringtone, notification and alarm.
                if (ringtoneEnabled) {
                    // set the ringtone for the selected item
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
            break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
            break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
            break;

            case 4:
                if (shareEnabled) {
                    // build the text to share
                    String trackTitle = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackTitle = buildNowPlayingText(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(Intent.ACTION_SEND);
                            resultIntent.setType("text/plain");
                            resultIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            intent = resultIntent;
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

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingTrackItem to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(ACTIVITY_GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are downloaded and then
                    // played.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from RequestCodes.next is used for each
                        // PendingIntent, because PendingIntents that differ only in extras would
                        // otherwise be treated as the same one and share their extras.
                        int downloadSoundRequest = RequestCodes.next();
                        // create an intent that will be called when the download has completed and the file can be played
                        final String AUDIO_PLAY_ACTION = "syvito.somaligabay.audio.action.PLAY";
                        final String EXTRA_TRACK_INDEX = "syvito.somaligabay.extra.TRACK_INDEX";
                        final String EXTRA_TITLE = "syvito.somaligabay.extra.TITLE";
                        final String EXTRA_PLAYER_TYPE = "syvito.somaligabay.extra.PLAYER_TYPE";
                        final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.extra.PLAYLIST_ID";
                        final String EXTRA_PLAYLIST_MANAGER_PREFIX = "syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX";
                        final String EXTRA_PLAYLIST_LOAD_INTENT = "syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT";
                        Playlist currentList = playlist;
                        String audioItemTitle = audioItem.title;
                        intent = new Intent(AUDIO_PLAY_ACTION, null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentList != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentList.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio59104_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, audioItemTitle);
                        }
                        // add an intent that will reload the playlist
                        Intent loadIntent = Audio59104_PlaylistManager.createLoadIntent(this, "Audio59104_playlist.json");
                        PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingIntent);
                        // wrap the intent
                        PendingIntent playIntent = PendingIntent.getService(this, downloadSoundRequest, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service downloads directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // uri, AUTOPLAY true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                startService(new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class)
                                    .putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri)
                                    .putExtra("syvito.somaligabay.extra.AUTOPLAY", true)
                                    .putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", playIntent));
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio59104");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            break;

            case 12:
                if (playlist != null) {
                    // streams are not downloaded
                    AudioItem audioItem;
                    audioItem = playlist.getItem(itemId);
                    // The download-only path applies the same downloadable, not-a-live-stream
                    // check and sends AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            startService(new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class).putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri).putExtra("syvito.somaligabay.extra.AUTOPLAY", false));
                        }
                    }
                }
            break;

            case 13:
                // Cancelling a download is possible only through a bound cache service; without
                // one this case does nothing.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            break;

            case 14:
                // play the selected item
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio59104");

            break;

            case 15:
                // stream the selected item
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio59104");

            break;

            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                     // Pause, and stop in group 17, are sent only when the service is playing this
                     // playlist and the row is its current track, so a command from another row
                     // does not affect unrelated playback.
                     if (sameAsService && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        // reset the autostart flag
                        audioService.setAutoResume(false);
                         Intent resultIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(resultIntent);
                    }
                }
            break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (sameAsService && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        // reset the autostart flag
                        audioService.setAutoResume(false);
                         Intent resultIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(resultIntent);
                    }
                }
            break;

            case 18:
                if (audioService != null && playlist != null) {
                    // Resetting progress seeks the service to 0 when the row is the current track,
                    // and sets the cached progress to 0 whenever the cache service is bound; the
                    // list is redrawn only if something changed.
                    boolean changed = false;
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (sameAsService && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        // reset the autostart flag
                        audioService.setAutoResume(false);
                         audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        changed = true;
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service when present, and
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            startService(new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class).putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri));
                        }
                    }
                }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its flag or a null check meant
        // nothing happened.
        return true;
    }

    /**
     * Records the request so it survives the permission round trip, then either shows a rationale
     * dialog, asks the system for storage permission with the same request code, or, when storage
     * permission is already granted, sets the sound at once.
     */
    private void requestSoundPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*. After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The dialog has only yes and no buttons; any other value clears the
                        // pending request like a "no".
                        switch (whichButton) {
                            default:
                                Audio59104.this.pendingRequestCode = -1;
                                Audio59104.this.pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // prompt the user to grant the necessary permissions
                                ActivityCompat.requestPermissions(Audio59104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio59104.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio59104.this.pendingRequestCode = -1;
                                Audio59104.this.pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio59104.this.pendingRequestCode = -1;
                        Audio59104.this.pendingItemId = -1;
                    }
                });
            }
            else {
                // prompt the user to grant the necessary permissions
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission has already been granted, set the system sound
            switch (requestCode) {
                // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; the
                // pending request is cleared right after.
                case 1:
                  setSystemSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

                case 2:
                  setSystemSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case 3:
                  setSystemSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onOkClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the whichButton value;
        // dismissing the dialog any other way goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onOkClickListener)
                .setNegativeButton(android.R.string.no, onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code selects the sound type, and the sound is set only when the first result
        // is PERMISSION_GRANTED. A cancelled request returns empty arrays, which the length check
        // covers.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Writing system settings cannot be granted through a runtime permission prompt, so the
     * positive button opens the system write-settings screen for this package, and the answer
     * comes back in onActivityResult with AUDIO_ACTIVITY_WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Show an explanation to the user *asynchronously*. After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        default:
                            Audio59104.this.pendingRequestCode = -1;
                            Audio59104.this.pendingItemId = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // prompt the user to grant the necessary permissions by launching the write settings activity
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:syvito.somaligabay"));
                            Audio59104.this.startActivityForResult(intent, Audio59104.AUDIO_ACTIVITY_WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio59104.this.pendingRequestCode = -1;
                            Audio59104.this.pendingItemId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio59104.this.pendingRequestCode = -1;
                    Audio59104.this.pendingItemId = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean writeSettings = true;
        // Below API 23 (Build.VERSION_CODES.M) the permission is granted at install time, so only
        // newer versions call Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the track-info dialog
     * and 3 the progress dialog shown while fetching.
     */
    private static final int ACTIVITY_TRACK_INFO_DIALOG = 2;
    private static final int ACTIVITY_GET_TRACK_INFO_DIALOG = 3;

    // may be called on a background thread; shows the track information once it is available
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared on the calling thread; all view and dialog work is
        // posted to the UI thread through handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio59104.ACTIVITY_GET_TRACK_INFO_DIALOG);
                    // ShoutcastInfo.empty() is compared by reference, so only the shared empty
                    // instance counts as "no stream data".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the station title after a blank
                        // line: title, separator, separator, song.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        final String separator2 = separator;
                        // The stream block is five lines: status (online when status is non-zero),
                        // current and unique listeners, peak listeners, max listeners and bitrate,
                        // joined by the platform line separator.
                        trackInfoShoutcast = getString(
                                shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator2 +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator2 +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator2 +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator2 +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are cleared because stream info does not supply them;
                    // onPrepareDialog hides each empty section.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ACTIVITY_TRACK_INFO_DIALOG);
                    isStatusChanged(audioItem.uri);
                }
            });
        }
    }

    // true if the url differs from the last bad one
    private boolean isStatusChanged(String badUrl) {
        // False for a null uri. For a non-null one, true unless it equals lastErrorText; with
        // lastErrorText null, any non-null uri returns true.
        return badUrl != null && !badUrl.equals(lastErrorText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case ACTIVITY_TRACK_INFO_DIALOG: {
                // show information about the track. The data is filled in by onPrepareDialog
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown and onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = null;
                // The OK button and cancelling both clear showingTrackInfo, so a later recreation
                // does not reopen the dialog.
                DialogInterface.OnClickListener onTrackInfoOKButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, onTrackInfoOKButtonClickListener).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
            }
            break;

            case ACTIVITY_GET_TRACK_INFO_DIALOG: {
                // progress dialog shown while waiting for track information; users can cancel it
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending item
                // only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (Audio59104.this.trackInfoTask != null) {
                            Audio59104.this.trackInfoTask.cancel(true);
                            Audio59104.this.trackInfoTask = null;
                            Audio59104.this.pendingTrackItem = null;
                            removeDialog(Audio59104.ACTIVITY_GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // onPrepareDialog runs on every showDialog, so the cached dialog is refilled with the
            // current trackInfo fields each time. A missing title shows track_has_no_title.
            case ACTIVITY_TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView albumTextView;
                    TextView yearTextView;
                    TextView artistTextView;
                    TextView shoutcastTextView;
                    TextView descriptionTextView;
                    View heading;
                    View line;
                    // music related
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections follow one rule:
                    // the heading, divider and text are shown together when the text is non-empty
                    // and all hidden otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling before layout would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case ACTIVITY_GET_TRACK_INFO_DIALOG: {
                // For a live stream, metadata is fetched only when isStatusChanged allows it;
                // otherwise the dialog shows the item's own data with an empty stream block. Other
                // tracks read tags from the packaged asset or the remote file.
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isStatusChanged(audioItem.uri)) {
                            // launch the task
                            pendingTrackItem = audioItem;
                            final AudioItem finalTrackItem = audioItem;
                            StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(final ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(finalTrackItem, shoutcastInfo);
                                }

                                @Override
                                public void onError(String errorText, int status) {
                                    // Only error statuses -3 and -1 record the error text in
                                    // lastErrorText; other failures leave it unchanged.
                                    if (status == -3 || status == -1) {
                                        lastErrorText = errorText;
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            // The task is stored before it starts so the progress dialog's cancel
                            // listener can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else {
                            // don't get metadata, show the data we already have
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;
                        final AudioItem trackItem = audioItem;
                        TrackInfoListener callback2 = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // With no info the error dialog is shown, as for an error without text.
                                if (info != null) {
                                    handleInfoResult(info);
                                }
                                else {
                                    handleErrorResult(null);
                                }
                            }

                            private void handleInfoResult(final TrackInfo info) {
                                // The task and pending item are cleared on the callback's thread;
                                // the dialog swap is posted to the UI thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // dismiss the waiting dialog, show the data
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Audio59104.ACTIVITY_GET_TRACK_INFO_DIALOG);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ACTIVITY_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            private void handleErrorResult(final String title) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // dismiss the waiting dialog, show the data
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Audio59104.ACTIVITY_GET_TRACK_INFO_DIALOG);
                                            String trackErrorTitle;
                                            if (title != null && title.length() > 0) {
                                                // A message containing the could_not_connect_to text
                                                // maps to the no-internet message, any other
                                                // non-empty text to not-found, and an empty or null
                                                // one to unknown error; the chosen message is shown
                                                // in the description section.
                                                if (title.indexOf(getString(R.string.error_could_not_connect_to)) != -1) {
                                                    // information not available because no internet connection
                                                    trackErrorTitle = getString(R.string.error_track_info_no_internet);
                                                }
                                                else {
                                                    // track information is not available for this track
                                                    trackErrorTitle = getString(R.string.error_track_info_not_found);
                                                }
                                            }
                                            else {
                                                // track information could not be retrieved because of an unknown error
                                                trackErrorTitle = getString(R.string.error_track_info_unknown_error);
                                            }
                                            trackInfoTitle = trackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = trackErrorTitle;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ACTIVITY_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Packaged assets are opened as file descriptors; the playlist folder is
                        // prefixed when non-empty, so folder "Audio59104/playlist_29" and uri
                        // "a.mp3" open "Audio59104/playlist_29/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fullAssetPath = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fullAssetPath = assetFolder + "/" + fullAssetPath;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, and the catch below shows the unknown-error dialog.
                                assetInfoTask.execute(getAssets().openFd(fullAssetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(Audio59104.ACTIVITY_GET_TRACK_INFO_DIALOG);
                                            String trackErrorTitle = getString(R.string.error_track_info_unknown_error);
                                            trackInfoTitle = trackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = trackErrorTitle;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(ACTIVITY_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // not an asset, get the info from the remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback2);
                            trackInfoTask = remoteInfoTask;
                            // Any track that is not an asset is read from its uri by
                            // RemoteInfoTask, which reports to the same listener.
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                }
                else {
                    // The progress dialog was shown without a pending item, for example after the
                    // item was already handled, so it is removed and a toast reports that the
                    // track is no longer valid.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // the selected track is gone, report it
                                removeDialog(Audio59104.ACTIVITY_GET_TRACK_INFO_DIALOG);
                                String errorMessage = getString(R.string.error_selected_track_is_no_longer_valid);
                                Toast.makeText(Audio59104.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code for the write-settings screen started from requestWriteSettingsPermission.
     */
    private static final int AUDIO_ACTIVITY_WRITE_SETTINGS_REQUEST = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings rather than on resultCode. When writing is
        // allowed, the flow continues to the storage permission step with the remembered request;
        // when it is not, the request is dropped.
        switch (requestCode) {
            case AUDIO_ACTIVITY_WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        // we have got the necessary permission, finish setting the system sound
                        requestSoundPermission(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    // we don't have write settings permission. just give up trying to set the system sound
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            break;
        }
        // The base class sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // An unavailable TelephonyManager is treated as telephony present; otherwise a phone type
        // of PHONE_TYPE_NONE, as on devices without a phone radio, means no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true; // don't know, assume yes
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setSystemSound(int itemId, int soundType) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony present for ringtones. Each failure shows its own toast and stops
        // before SetRingtoneService is started.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // can't set ringtone of a stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                     if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // can't set ringtone because there's no telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item, the playlist folder (needed to locate asset
                    // files) and the RingtoneManager sound type.
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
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
            // no external storage installed
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int soundType) {
        String result;
        // Maps the three RingtoneManager types to their labels; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
            break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return result;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and is
        // treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, appends the uri
     * when it is shareable, and falls back to the uri alone when there is no title. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";
        if (trackItem != null) {
            String trackTitle = trackItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // start appending the artist, album and year info
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlayingText = trackTitle;
                // append the URL of the audio track
                if (trackItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + trackItem.uri;
                }
            }
            else {
                String trackUrl = trackItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingText = trackItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the whole list to the service and starts the playlist's current
                // index, or 0 without a playlist; without a service reference nothing happens.
                if (audioService != null) {
                    // start the service playing the current track
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59104");
                }
            }
            else {
                // Pause and stop are sent as service commands; the UI then changes when the
                // service broadcasts its new state.
                if (id == R.id.pause) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                else if (id == R.id.stop) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
                else if (id == R.id.prev) {
                    // When the service plays this playlist it moves to the previous track itself;
                    // otherwise only the local index moves and the list is redrawn, without
                    // starting playback.
                    if (isQueueActive()) {
                        intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // no playlist, display an error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.next) {
                    // Next follows the same rule as previous; a manual advance is marked with
                    // AdvanceReason.MANUAL.
                    if (isQueueActive()) {
                        intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // no playlist, display an error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                    // toast naming the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each click steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF, with a toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    // start the refresh progress spinner. If the menu item is not available yet, it is started once it is
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // start running the refresh spinner whenever the item becomes available
            startProgressWhenReady = true;
        }
    }

    // stop the refresh progress spinner
    private void stopRefreshSpinner() {
        // Collapses the action view and clears any remembered request, so a later menu creation
        // does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this playlist; otherwise
            // everything resets to 0:00 with the no_track title and the list is redrawn.
            if (audioService != null && isQueueActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar maximum is the track duration, so progress values and broadcast
                    // positions share the service's time unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when there is no cached view,
                    // no status text, or the no_track placeholder, so error messages and other set
                    // titles are not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // show the total duration of the current track
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the one-second seekBarUpdater loop, which stops itself once the
                    // service no longer reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only user drags seek, and
                // only while the service plays this playlist, but the time text follows the drag
                // in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // set the service position
                        if (fromUser && audioService != null) {
                            if (isQueueActive()) {
                                audioService.seekTo(progress);
                            }
                            // display the new position
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ask the playlist manager to load the saved playlist
    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager loads Audio59104_playlist.json only if it is younger than maxAgeMillis and
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to a fresh
        // expansion.
        Intent intent = new Intent("syvito.somaligabay.Audio59104.PlaylistManager.action.LOAD", null, this,
            Audio59104_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59104_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // save the current playlist
    private void savePlaylistFile() {
        Intent intent = new Intent("syvito.somaligabay.Audio59104.PlaylistManager.action.SAVE", null, this,
            Audio59104_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59104_playlist.json");
        // The list is published through the manager's static current-playlist slot before the
        // service starts, because the save intent carries only the file name. startPlaylistExpand
        // uses the same slot.
        Audio59104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
         // Exactly one of the two buttons is shown: pause only while the service is playing this
         // activity's playlist, play in every other case.
         boolean showing = isPlaying && isQueueActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showing) {
                // the track list is "playing", so don't show the "play" icon
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // hands a newly loaded playlist to the service, keeping the service's current track selected;
    // a service that plays an unrelated playlist is left alone
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // the service is pointing to a previous version of the playlist, fix that
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched for, first by object
                    // identity and then by uri. For example, a track at index 4 in the old list
                    // that now sits at index 2 is found by uri and index 2 becomes current.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // search for the current track by object identity, then by url
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list copies the service's playback state so the UI reads playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition is always reset to 0 when a list is handed over, the same as in playTrack
            // and onClick. The real track position travels in the TRACK_INDEX extra or in the
            // list's current index.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, a
     * missing saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service gets the new list
                // only when it has no list or holds the same playlist as the old local one.
                boolean restartPlayer = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio59104.this.playlist));
                // playlist has been loaded from the local storage
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio59104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio59104.this.playlist = newPlaylist;
                    Audio59104.this.playlist.repeatMode = repeatMode;
                    Audio59104.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(Audio59104.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the new playlist
                    savePlaylistFile();
                    if (restartPlayer) {
                        // hand the updated playlist to the service
                        audioService.setPlaylist(Audio59104.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time view starts blinking
                    // again.
                    if (isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, expand it again
                startPlaylistExpand();
            }
            else if ("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except there is no save here, since startPlaylistExpand
                // asked the manager to save after expanding; the spinner is stopped whether or not
                // a list arrived.
                boolean restartPlayer = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio59104.this.playlist));
                // playlist has been expanded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio59104_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio59104.this.playlist = newPlaylist;
                    Audio59104.this.playlist.repeatMode = repeatMode;
                    Audio59104.this.playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(Audio59104.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restartPlayer) {
                        // hand the updated playlist to the service
                        audioService.setPlaylist(Audio59104.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // remote playlist has been loaded, stop the spinner
                stopRefreshSpinner();
            }
            else if ("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("syvito.somaligabay.Audio59104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // error saving, loading or expanding the playlist
                String errorText = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus constant name; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // stop the spinner. the user has to refresh it by clicking on the action bar
                            stopRefreshSpinner();
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries for each playlist track in line with
     * the files on disk and the service's playback state. audioActivity must be assigned before
     * execute, because doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio59104 audioActivity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistItemChanged = false;
            // Returns false, meaning nothing changed, when there is no playlist or no cache
            // service.
            if (audioActivity.playlist == null || audioActivity.audioCacheService == null) {
                return false;
            }
            // connectionEnabled feeds the file checks below: when isCacheAllowed is false,
            // fileExists is false for every entry. downloadEnabled gates queued downloads.
            boolean connectionEnabled = NetworkState.isCacheAllowed();
            boolean downloadEnabled = NetworkState.isAvailable();
            if (audioActivity.audioService != null) {
                // determine the current status of any playing items from the service
                boolean sameAsPlaylist = audioActivity.playlist != null && audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                // Outside the service's playlist, AudioItem.empty() is used so no row counts as
                // the current track.
                AudioItem currentPlaylistItem = sameAsPlaylist ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
                int noOfTracks = audioActivity.playlist.size();
                for (int i = 0; i < noOfTracks; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = audioActivity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean isCurrentPlaylistItem = audioItem.isSameTrack(currentPlaylistItem);
                        if (audioActivity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = audioActivity.audioCacheService.getItem(url);
                            // A retained entry whose file is gone stops being retained. A
                            // downloaded entry is retained when its file exists and otherwise
                            // reset to NONE. Either change marks the list for redraw.
                            if (cacheItem.retain) {
                                // this item has been downloaded. check if the file still exists,
                                // and if not, stop retaining it
                                boolean fileExists = connectionEnabled && audioActivity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    audioActivity.audioCacheService.setRetain(url, false);
                                    playlistItemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = connectionEnabled && audioActivity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    audioActivity.audioCacheService.setRetain(url, true);
                                }
                                else {
                                    audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                playlistItemChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // check if it is time to download something
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                // streams are not downloaded
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioActivity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // An entry still marked PLAYING or STREAMING that is no longer the
                                // service's current track is set to STOPPED.
                                if (!sameAsPlaylist || !isCurrentPlaylistItem) {
                                    // the entry is no longer playing
                                    audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistItemChanged = true;
                                }
                            }
                        }
                        // The current track's entry is set to STREAMING or PLAYING while playing,
                        // or PAUSED while paused; when stopped it keeps its status.
                        if (sameAsPlaylist && isCurrentPlaylistItem) {
                            // the playlist track is the current one, set its status accordingly
                            if (audioActivity.audioService.isPlaying()) {
                                if (audioActivity.audioService.isStreaming()) {
                                    audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                playlistItemChanged = true;
                            }
                            else if (audioActivity.audioService.isPaused()) {
                                audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                playlistItemChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the file checks run; playback statuses are left as they
                // are.
                int noOfTracks = audioActivity.playlist.size();
                for (int i = 0; i < noOfTracks; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = audioActivity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (audioActivity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = audioActivity.audioCacheService.getItem(url);
                            if (cacheItem.retain) {
                                // this item has been downloaded. check if the file still exists,
                                // and if not, stop retaining it
                                boolean fileExists = connectionEnabled && audioActivity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    audioActivity.audioCacheService.setRetain(url, false);
                                    playlistItemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = connectionEnabled && audioActivity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(audioActivity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    audioActivity.audioCacheService.setRetain(url, true);
                                }
                                else {
                                    audioActivity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                playlistItemChanged = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result reaches onPostExecute, which redraws the list only when something
            // changed and the task was not cancelled.
            return playlistItemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean hasChanged = (Boolean) result;
            if (!isCancelled() && hasChanged) {
                if (audioActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created once with empty text and reused; empty or null text shows
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // SEQUENTIAL and any unlisted mode use the plain shuffle icon in the secondary
                // color; SHUFFLE keeps the current icon and switches to the primary color to mark
                // it active.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS use the
                // primary color to mark repeat as active, while OFF uses the secondary color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up with the
                    // primary color like ONE_TRACK.
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looks the view up lazily and caches it; without the view the text is dropped.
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

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the title view cannot be found, so the saved state and
        // the no_track comparisons still see the latest text.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void resetTitleBlinker() {
        // Stops the blinker and makes the time view visible, so a stop during the hidden half of a
        // blink does not leave the time invisible; nothing happens until the time view has been
        // looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
